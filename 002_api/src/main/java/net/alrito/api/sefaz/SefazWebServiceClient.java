/*
 * Sends SOAP 1.2 requests signed with a client certificate to web service endpoints and maps the
 * replies to JAXB objects. The constructor reads the classpath resource sefaz-endpoints.xml into a
 * table keyed by sefaz name, service and environment, and getEndpoint looks URLs up in that table.
 * postAndSignEnvelope asks the subclass for the header and body, wraps them in an envelope, posts
 * it through the certificate and unmarshals the reply into the requested type. Schema validation
 * runs only after enableValidation(true). toMap and toJson flatten result objects into JSON, which
 * getCertInfo also uses for certificate details.
 */
package net.alrito.api.sefaz;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.alrito.api.AlriToException;
import net.alrito.api.certs.X509Cert;
import net.alrito.api.utils.JAXBUtils;
import net.alrito.api.utils.JarResourceResolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public abstract class SefazWebServiceClient {

    /**
     * The arguments are sefaz, service and environment, in that order; the keys are stored and
     * looked up in upper case, so matching ignores case.
     */
    public final static String ENDPOINT_KEY_FORMAT = "%s-%s-%s";

    private final Map<String, String> endpoints;
    private JAXBUtils m_jaxbUtils;
    private X509Cert m_x509Cert;
    /**
     * Null until enableValidation is called, and validate treats null the same as false.
     */
    private Boolean m_validation;

    protected void validate(String schemaName, String xmlString) throws AlriToException {
        if (Boolean.TRUE.equals(m_validation) && getSchemaPath() != null) {
            try {
                // The schema path and schemaName are joined with nothing between them, so
                // getSchemaPath must end with its own separator. The resolver gets the same path
                // so that included or imported schemas load from the same place.
                Source schemaSource = new StreamSource(this.getClass().getClassLoader().getResource(getSchemaPath() + schemaName).openStream());
                Source xmlSource = new StreamSource(new StringReader(xmlString));
                JAXBUtils.validate(schemaSource, xmlSource, new JarResourceResolver(getSchemaPath(), this.getClass()));
            } catch (IOException e) {
                throw new AlriToException(e);
            }
        }
    }

    protected abstract String getSchemaPath();

    protected abstract String getHeader(String cUf, String versao, String ns);

    protected abstract String getBody(String message, String ns);

    protected abstract String getEncoding();

    protected abstract String getJAXBContextPath();

    protected SefazWebServiceClient(X509Cert x509Cert) throws AlriToException {
        endpoints = new HashMap<String, String>();
        m_x509Cert = x509Cert;
        try {
            InputSource inputSource = new InputSource(SefazWebServiceClient.class.getClassLoader().getResource("sefaz-endpoints.xml").openStream());
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(inputSource);
            // Only element children of the root and of each sefaz element count, so whitespace
            // text nodes are skipped. A missing resource or a missing name, tipoAmbiente or url
            // attribute throws. The catch below turns that and any other failure into a
            // AlriToException, so no client is built from a partly read endpoint file.
            for (int i = 0; i < document.getDocumentElement().getChildNodes().getLength(); i++) {
                Node sefazNode = document.getDocumentElement().getChildNodes().item(i);
                if (sefazNode.getNodeType() == Node.ELEMENT_NODE) {
                    for (int j = 0; j < sefazNode.getChildNodes().getLength(); j++) {
                        Node serviceNode = sefazNode.getChildNodes().item(j);
                        if (serviceNode.getNodeType() == Node.ELEMENT_NODE) {
                            String sefaz = sefazNode.getAttributes().getNamedItem("name").getNodeValue();
                            String tipoAmbiente = sefazNode.getAttributes().getNamedItem("tipoAmbiente").getNodeValue();
                            String service = serviceNode.getAttributes().getNamedItem("name").getNodeValue();
                            String url = serviceNode.getAttributes().getNamedItem("url").getNodeValue();
                            // Example: sefaz "sp", service "NfeAutorizacao" and tipoAmbiente "2"
                            // give the key "SP-NFEAUTORIZACAO-2". If two entries give the same
                            // key, the one read later replaces the earlier URL.
                            String key = String.format(ENDPOINT_KEY_FORMAT, sefaz, service, tipoAmbiente).toUpperCase();
                            endpoints.put(key, url);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new AlriToException(e);
        }
    }

    protected final JAXBUtils getJAXBUtils() throws AlriToException {
        // The JAXBUtils is built on first use and then reused. This keeps the abstract
        // getJAXBContextPath call out of the constructor.
        if (m_jaxbUtils == null) {
            m_jaxbUtils = new JAXBUtils(getJAXBContextPath());
        }
        return m_jaxbUtils;
    }

    protected final X509Cert getX509Cert() {
        return m_x509Cert;
    }

    protected String getEndpoint(String sefaz, Integer tpAmb, String service) throws AlriToException {
        // tpAmb is formatted with %s, so 2 becomes "2" and matches a tipoAmbiente attribute of
        // "2". A null tpAmb becomes "NULL", which matches no key and so throws below.
        String endpoint = endpoints.get(String.format(ENDPOINT_KEY_FORMAT, sefaz, service, tpAmb).toUpperCase());
        if (endpoint == null) {
            // The error message names tpAmb 2 as Homologação and any other value as Produção.
            throw new AlriToException(String.format("Endpoint do serviço não encontrado para a UF %s, Ambiente de %s e Serviço %s ", sefaz, Integer.valueOf(2).equals(tpAmb) ? "Homologação" : "Produção", service));
        }
        return endpoint;
    }

    private String getEnvelope(String header, String body) {
        // The header and body are copied in as they are, so each must already be well-formed XML
        // that declares any namespaces it uses.
        StringBuilder builder = new StringBuilder();
        builder.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
        builder.append("<soap12:Header>");
        builder.append(header);
        builder.append("</soap12:Header>");
        builder.append("<soap12:Body>");
        builder.append(body);
        builder.append("</soap12:Body>");
        builder.append("</soap12:Envelope>");
        return builder.toString();
    }

    protected <T> T createObject(Class<T> declaredType) throws AlriToException {
        try {
            return (T) getObjectClass(declaredType).newInstance();
        } catch (InstantiationException e) {
            throw new AlriToException(e);
        } catch (IllegalAccessException e) {
            throw new AlriToException(e);
        }
    }

    // Looks for a class with the same simple name in the package of this class or of its superclasses.
    protected Class getObjectClass(Class declaredType) throws AlriToException {
        Class context = getClass();
        while (context != null) {
            try {
                return Class.forName(context.getPackage().getName() + "." + declaredType.getSimpleName());
            } catch (ClassNotFoundException e) {
                context = context.getSuperclass();
            }
        }
        throw new AlriToException("Something is rotten in the state of Denmark.");
    }

    protected <T> PostEnvelopeResult<T> postEnvelope(Integer cUf, String endpoint, String versao, String ns, String message, String resultNodeName, Class<T> declaredType) throws AlriToException {
        // Delegates with the same arguments and adds nothing, so both methods give the same
        // result.
        return postAndSignEnvelope(cUf, endpoint, versao, ns, message, resultNodeName, declaredType);
    }

    protected <T> PostEnvelopeResult<T> postAndSignEnvelope(Integer cUf, String endpoint, String versao, String ns,  String message, String resultNodeName, Class<T> declaredType) throws AlriToException {
        // cUf must not be null, since toString is called on it. It is passed to the header as
        // text.
        final String header = getHeader(cUf.toString(), versao, ns);
        final String body = getBody(message, ns);
        final String envelope = getEnvelope(header, body);
        final String response = getX509Cert().postXML12(endpoint, envelope, getEncoding(), resultNodeName);
        // The reply is unmarshalled as declaredType with the context from getJAXBUtils. The result
        // keeps the message sent, the raw reply and the unmarshalled value, so callers can log or
        // store both texts.
        final JAXBElement<T> jaxbElement = getJAXBUtils().unmarshal(response, declaredType);
        final PostEnvelopeResult<T> postEnvelopeResult = new PostEnvelopeResult<T>();
        postEnvelopeResult.message = message;
        postEnvelopeResult.response = response;
        postEnvelopeResult.result = jaxbElement.getValue();
        return postEnvelopeResult;
    }

    protected String signXML(String message, String tagToSign) throws AlriToException {
        try {
            // The message is signed in the subclass's encoding at the element named tagToSign. Any
            // exception from signing is rethrown as AlriToException.
            return getX509Cert().signXML(message, getEncoding(), tagToSign, false);
        } catch (Exception e) {
            throw new AlriToException(e);
        }
    }    

    protected static void toMap(Map<String, String> map, Object instance) throws AlriToException {
        toMap(map, instance, null);
    }
    
    /**
     * Reads every public no-argument getter, inherited ones included. Only String, Number,
     * XMLGregorianCalendar and Element values are stored. Nulls and other types, including
     * getClass and nested objects, are skipped and not recursed into. The key is the getter name
     * without "get", so getCStat with prefix "ret" gives "ret.CStat". Existing keys are
     * overwritten.
     */
    protected static void toMap(Map<String, String> map, Object instance, String prefix) throws AlriToException {
        if (instance == null) {
            return;
        }
        for (Method method : instance.getClass().getMethods()) {
            // Only names that start with "get" count, so boolean "is" getters are left out. A
            // method named just "get" gives an empty key, or the prefix followed by a dot.
            if (method.getName().startsWith("get") && method.getParameterTypes().length == 0) {
                Object field;
                try {
                    field = method.invoke(instance);
                } catch (IllegalAccessException e) {
                    throw new AlriToException(e);
                } catch (InvocationTargetException e) {
                    throw new AlriToException(e);
                }
                if (field != null) {
                    String s;

                    if (field instanceof String) {
                        s = field.toString();
                    } else if (field instanceof Number) {
                        s = String.valueOf(field);
                    } else if (field instanceof XMLGregorianCalendar) {
                        s = ((XMLGregorianCalendar) field).toXMLFormat();
                    } else if (field instanceof Element) {
                        // For an Element, getTextContent joins the text of all nested nodes and
                        // drops their markup.
                        s = ((Element) field).getTextContent();
                    } else {
                        continue;
                    }

                    String fieldName = method.getName().substring(3);

                    if (prefix != null) {
                        fieldName = prefix + "." + fieldName;
                    }

                    map.put(fieldName, s);
                }
            }
        }
    }
    
    protected static String toJson(Map<String, String> map) {
        return new GsonBuilder().disableHtmlEscaping().create().toJson(map);
    }

    public String getCertInfo() throws AlriToException {
        // The case-insensitive TreeMap makes the JSON keys come out in alphabetical order ignoring
        // case, starting with CommonName and Country.
        Map<String, String> data = new TreeMap<String, String>(
                String.CASE_INSENSITIVE_ORDER);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            data.put("CommonName", getX509Cert().getCommonName());
            data.put("Country", getX509Cert().getCountry());
            data.put("Locality", getX509Cert().getLocality());
            data.put("Organization", getX509Cert().getOrganization());
            data.put("Province", getX509Cert().getProvince());
            data.put("Subject", getX509Cert().getSubject());
            // Dates carry no zone offset and use the JVM default zone. Any failure in the
            // certificate getters is rethrown as AlriToException.
            data.put("ExpirationDate", dateFormat.format(getX509Cert().getExpirationDate()));
            data.put("StartDate", dateFormat.format(getX509Cert().getStartDate()));
        } catch (Exception e) {
            throw new AlriToException(e);
        }
        return toJson(data);
    }

    public void enableValidation(Boolean enable) {
        // Only Boolean.TRUE turns validation on; null or false turn it off for later validate
        // calls on this instance.
        m_validation = enable;
    }

    /**
     * A plain holder with public mutable fields, filled by postAndSignEnvelope.
     */
    protected static final class PostEnvelopeResult<T> {
        public T result;
        public String message;
        public String response;
    }
}
