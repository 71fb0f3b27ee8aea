/*
 * Mutable holder that pairs a JChemDataSource with a DBRecalculationRequest; the request starts as
 * an empty new instance, so getReq returns non-null until setReq replaces it.
 */
package beldetia.jchem.webservice2.model.jchem;

import beldetia.jchem.webservice2.model.iface.JChemDataSource;
import beldetia.jchem.ws2common.model.dto.DBRecalculationRequest;

class DBRecalculation {

    private JChemDataSource ds;

    private DBRecalculationRequest req = new DBRecalculationRequest();

    public JChemDataSource getDs() {
        return ds;
    }

    public void setDs(JChemDataSource ds) {
        this.ds = ds;
    }

    public DBRecalculationRequest getReq() {
        return req;
    }

    public void setReq(DBRecalculationRequest req) {
        this.req = req;
    }
}
