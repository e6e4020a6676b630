package wfr.util;

public class MergeFiles {
}
