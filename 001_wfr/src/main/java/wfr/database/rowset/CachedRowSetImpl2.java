package wfr.database.rowset;

public class CachedRowSetImpl2 extends com.sun.rowset.CachedRowSetImpl {
}
