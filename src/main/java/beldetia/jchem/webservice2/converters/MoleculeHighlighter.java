/*
 * Paints the search hit of a query structure onto input molecules. Each call wraps its parameters
 * in a CacheableHighlighterParams and borrows a HitDisplayTool from a shared static pool keyed by
 * it, so requests with equal parameters can reuse a tool instead of re-importing the query and
 * rebuilding options. The pool's factory lambda builds a tool from the coloring options, the
 * mapped search options and the imported query molecule. The tool goes back to the pool when the
 * try-with-resources block closes it, even if the hit search throws.
 */
package beldetia.jchem.webservice2.converters;

import beldetia.formats.MolImporter;
import beldetia.jchem.ws2base.dto.ChMolecule;
import beldetia.jchem.ws2base.mapping.converters.MolConverter;
import beldetia.jchem.ws2base.util.pool.SimpleKeyedObjectPool;
import beldetia.jchem.ws2chapi.util.JChemConstantsMapper;
import beldetia.jchem.ws2common.calculator.dto.MoleculeHighlighterParams;
import beldetia.jchem.ws2common.dto.DisplayMoleculeOptions;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayTool;

import java.awt.Color;
import java.util.NoSuchElementException;

public class MoleculeHighlighter extends MolConverter<MoleculeHighlighterParams> {
	
	private static final int MAX_NUMBER_OF_OBJECTS = 5;
	private static final long MIN_EVICTABLE_IDLE_MINUTES = 10;
	private static final long MINUTES_BETWEEN_EVICTION_RUNS = 5;

	/**
	 * A missing query structure gives the tool a null query molecule; otherwise the query is
	 * imported in the format named by the parameters.
	 */
	private static final SimpleKeyedObjectPool<CacheableHighlighterParams, HitDisplayTool> HDT_POOL = new SimpleKeyedObjectPool<>(MAX_NUMBER_OF_OBJECTS, MINUTES_BETWEEN_EVICTION_RUNS, MIN_EVICTABLE_IDLE_MINUTES, key -> {
		MoleculeHighlighterParams params = key.getParams();
	    Molecule queryMolecule = params.getQueryStructure() == null ? null :
	    	MolImporter.importMol(params.getQueryStructure(), params.getQueryStructureFormat());
    	return new HitDisplayTool(getColoringOptions(params.getDisplayOptions()), getMolSearchOptions(params.getSearchOptions()), queryMolecule, null);
    });
	
	public MoleculeHighlighter() {
		super(MoleculeHighlighterParams.class);
	}

	@Override
	protected ChMolecule convert(ChMolecule input, MoleculeHighlighterParams params) throws Exception {
		try (PooledHitDisplayTool hdt = getPooledHitDisplayTool(new CacheableHighlighterParams(params))) {
			Molecule painted = params.getSkip() == null ?  
				hdt.getHit(input.getMolecule())
				:
				hdt.getHit(input.getMolecule(), params.getSkip());
			// When nothing is painted, the input molecule is returned unchanged instead of null.
			return painted == null ? 
					input 
				:
				new ChMolecule(painted);
		}
	}

	public static PooledHitDisplayTool getPooledHitDisplayTool(CacheableHighlighterParams cacheableParams) throws NoSuchElementException, IllegalStateException, Exception {
		return new PooledHitDisplayTool(HDT_POOL.borrow(cacheableParams));
	}
	
	
		
    private static Color getColor(String hexValue) {
    	// Expects bare hex digits such as "FF0000"; OR-ing in 0xFF000000 forces full opacity,
    	// giving 0xFFFF0000 for that example. A null or non-hex string throws
    	// NumberFormatException.
    	return new Color( 0xFF000000 | Integer.parseInt( hexValue, 16 ) );
    }
    
    private static HitColoringAndAlignmentOptions getColoringOptions(DisplayMoleculeOptions options) {
    	if (options == null) {
    		options = new DisplayMoleculeOptions();
    	}
		HitColoringAndAlignmentOptions coloringOptions = new HitColoringAndAlignmentOptions();
		coloringOptions.setSimilarityScoreDisplay(1);
		coloringOptions.setColoringEnabled(options.isColoringEnabled());
		coloringOptions.setHitColor(getColor(options.getHitColor()));
		// Only a non-null alignment changes the mode; alignment values not listed fall back to
		// mode 0.
		if (options.getAlignment() != null) {
			switch (options.getAlignment()) {
			case ROTATE:
				coloringOptions.setAlignmentMode(1);
				break;
			case PARTIAL_CLEAN:
				coloringOptions.setAlignmentMode(2); 
				break;
			default:
				coloringOptions.setAlignmentMode(0);
			}
		}
		return coloringOptions;
    }

	private static MolSearchOptions getMolSearchOptions(beldetia.jchem.ws2common.dto.MolSearchOptions searchOptions) {
		// Missing search options are replaced by a default DTO, whose search type is then mapped
		// through SEARCH_MODE to the numeric mode.
		if (searchOptions == null) {
			searchOptions = new beldetia.jchem.ws2common.dto.MolSearchOptions();
		}
		Integer mode = JChemConstantsMapper.SEARCH_MODE.get(searchOptions.getSearchType());
		return new MolSearchOptions(mode);
	}
	
}
