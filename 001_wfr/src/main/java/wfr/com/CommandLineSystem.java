package wfr.com;

public class CommandLineSystem extends WFRSystem {
}
