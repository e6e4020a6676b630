package wfr.code;

public class SystemCodeGenerator extends CodeGenerator {
}
