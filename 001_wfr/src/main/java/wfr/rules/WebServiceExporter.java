package wfr.rules;

public class WebServiceExporter implements WebServiceExporterFactoryInterface {
}
