package wfr.database;

public class TrimResultSet {
}
