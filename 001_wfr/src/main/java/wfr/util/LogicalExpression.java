package wfr.util;

public class LogicalExpression {
}
