package wfr.database;

public class DBGenericMetadata extends DBMetadata {
}
