/*
 * Attaches to each result molecule a lazily computed highlighted version, built from the request's
 * query structure, its format, and the display and search options. Painting is set up only for a
 * real search; otherwise the batch list is returned untouched. The highlighter parameters are
 * wrapped once per call and shared by every molecule's memoized value. Each memoized value borrows
 * a pooled hit display tool when the painted molecule is first asked for.
 */
package beldetia.jchem.webservice2.model.jchem;

import beldetia.jchem.webservice2.converters.CacheableHighlighterParams;
import beldetia.jchem.webservice2.converters.MoleculeHighlighter;
import beldetia.jchem.webservice2.converters.PooledHitDisplayTool;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.dto.MemoizedValue;
import beldetia.jchem.ws2base.util.ParallelProcessor;
import beldetia.jchem.ws2common.calculator.dto.MoleculeHighlighterParams;
import beldetia.jchem.ws2common.dto.DisplayMoleculeOptions;
import beldetia.jchem.ws2common.dto.MolRequest;
import beldetia.struc.Molecule;

import com.beldetia.connect.common.dto.BatchResult;
import com.google.common.base.Stopwatch;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazily generates the painted (highlighted) structure only when needed.
 */
class JChemSearchMoleculePainter extends JChemContextAware implements ParallelProcessor.ListProcessor<ChMolecule, BatchResult<ChMolecule>, MolRequest> {

    private static final Logger LOG = LoggerFactory.getLogger(JChemSearchMoleculePainter.class);

    JChemSearchMoleculePainter(JChemContext context) {
        super(context);
    }

    @Override
    public List<BatchResult<ChMolecule>> process(List<? extends BatchResult<ChMolecule>> molecules, MolRequest molRequest) throws Exception {
        Stopwatch timerAll = Stopwatch.createStarted();

        // A null request is replaced by a default one, and missing display options by default
        // options.
        MolRequest request = molRequest == null ? new MolRequest()  : molRequest;
        DisplayMoleculeOptions hitDisplayOptions = request.getDisplay().getDisplayMoleculeOptions() == null ? new DisplayMoleculeOptions() :
                                                                                                             request.getDisplay().getDisplayMoleculeOptions();
        if (request.getSearchOptions() != null && request.getSearchOptions().isRealSearch()) {
            MoleculeHighlighterParams hitDisplayParams = new MoleculeHighlighterParams();
            hitDisplayParams.setQueryStructure(request.getSearchOptions().getQueryStructure());
            hitDisplayParams.setQueryStructureFormat(request.getSearchOptions().getQueryStructureFormat());
            hitDisplayParams.setDisplayOptions(hitDisplayOptions);
            hitDisplayParams.setSearchOptions(request.getSearchOptions());

            // Built once and captured by every memoized value below, so all molecules in this call
            // share one parameter set and one parameters hash.
            final CacheableHighlighterParams cacheableParams = new CacheableHighlighterParams(hitDisplayParams);

            for (final BatchResult<ChMolecule> m : molecules) {
                // Results without a structure get no painted value.
                if(m.getResult().getMolecule() == null) {
                    continue;
                }
                // Nothing is painted here; calculate runs only when the memoized value is
                // evaluated.
                m.getResult().setPaintedMolecule(new MemoizedValue<ChMolecule>() {
                    @Override
                    protected ChMolecule calculate() throws Exception {
                        try {
                            ChMolecule resultMol = m.getResult();
                            Molecule mol = resultMol.getMolecule();

                            if (m.getResult().getPaintedMolecule() != null) {
                                mol = resultMol.getMolecule();
                            }

                            Molecule paintedMolecule = null;

                            // Try-with-resources closes the pooled tool even when getHit throws.
                            try (PooledHitDisplayTool hdt = MoleculeHighlighter.getPooledHitDisplayTool(cacheableParams)) {
                                paintedMolecule = hdt.getHit(mol);
                            }

                            // When no highlighted structure is produced, the unpainted result
                            // molecule stands in. A painted one is wrapped as a new ChMolecule in
                            // mrv format.
                            if (paintedMolecule == null) {
                                return resultMol;
                            } else {
                                ChMolecule paintedChMolecule = new ChMolecule(paintedMolecule);
                                paintedChMolecule.setStructureFormat("mrv");
                                return paintedChMolecule;
                            }
                        } catch (Exception e) {
                            // Any failure is logged with the molecule's process result and yields
                            // null rather than failing the batch.
                            LOG.warn("HitDisplayTool: error for molecule {}: {}", m.getResult().getProcessResult(), e.getMessage());
                            return null;
                        }
                    }

                    // Identifies the generator by the parameters hash, so values computed with the
                    // same highlighter parameters share an identifier.
                    public Object getGeneratorIdentifier() {
                        return cacheableParams.getParametersHash();
                    }
                });
            }
            LOG.debug("JChemMoleculePainter(lazy) process for {} molecules: {}", molecules.size(), timerAll);
        }

        // The same list instance comes back, with its elements changed in place.
        return (List<BatchResult<ChMolecule>>)molecules;
    }

}
