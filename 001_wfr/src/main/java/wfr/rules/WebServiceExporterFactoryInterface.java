package wfr.rules;

public interface WebServiceExporterFactoryInterface {
}
