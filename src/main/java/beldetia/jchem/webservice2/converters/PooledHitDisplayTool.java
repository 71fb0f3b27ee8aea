/*
 * Handle for a HitDisplayTool borrowed by MoleculeHighlighter. It forwards hit queries to the
 * pooled tool, and closing it releases the instance through PooledInstance.close, so it must be
 * closed after use.
 */
package beldetia.jchem.webservice2.converters;

import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.jchem.ws2base.util.pool.PooledInstance;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.HitDisplayTool;

import java.io.Closeable;
import java.io.IOException;

public final class PooledHitDisplayTool implements Closeable {
	private final PooledInstance<HitDisplayTool> pooledInstance;

	public PooledHitDisplayTool(PooledInstance<HitDisplayTool> pooledInstance) {
		this.pooledInstance = pooledInstance;
	}

	public Molecule getHit(Molecule targetMol, int skip) throws SearchException, SupergraphException {
		// Requests skip + 1 hits and returns the last one returned: skip 2 asks for three and
		// yields hits[2]. An empty result gives null.
		Molecule[] hits = pooledInstance.get().getHits(targetMol, null, skip + 1);
		return hits.length == 0 ? 
			null
			:
			hits[hits.length - 1];
	}
	
	public Molecule getHit(Molecule targetMol) throws SearchException, SupergraphException {
		return pooledInstance.get().getHit(targetMol);
	}

	@Override
	public void close() throws IOException {
		this.pooledInstance.close();
	}
}
