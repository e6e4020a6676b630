package net.alrito.api.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import net.alrito.api.AlriToException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.SAXException;

/**
 * Ferramenta para padronizar as permitir o uso de um contexto comum nos recursos de 
 * serialização e deserialização da biblioteca JAXB, permitindo melhor rendimento por 
 * meio da menor criação de objetos pouco otimizados nestes processos.
 */
@SuppressWarnings("UnusedDeclaration")
public final class JAXBUtils {

	public static final String DEFAULT_ENCODING = "UTF-8";
	
	/**
	 * Contexto JAXB - opcional para permitir que rodinas distintas utilizem a biblioteca
	 * com recursos distintos, com menor consumo de recursos, ainda que no mesmo domínio 
	 * de memória.
	 */
	private JAXBContext context	 = null;
	
	/**
	 * Construtor default - deve-se utilizar o outro construtor desta classe para melhor
	 * desempenho, de modo a não criar o contexto.
	 */
	public JAXBUtils() { }
	
	/**
	 * Construtor.
	 * @param contextPath	Ao menos uma classe do contexto do XML que será deserializado ou packages
	 * @throws AlriToException Em caso de Exceção ao inicializar o contexto.
	 */
	public JAXBUtils(String contextPath) throws AlriToException {
		try {
			// The String form of newInstance takes a colon-separated list of package names.
			context = JAXBContext.newInstance(contextPath);
		} catch (JAXBException e) {
			throw new AlriToException(e);
		}
	}
	
	/**
	 * Remove todas as declarações de namespaces (schemas) do elemento
	 * informado e de seus filhos na árvore DOM.
	 * 
	 * @param element Elemento a ter os namespaces removidos
	 */
	private static void removeSchemas(Element element) {
		// Only xsi:type and prefixed xmlns: declarations are removed; a default xmlns attribute is
		// kept.
		element.removeAttribute("xsi:type");
		// Walks backwards because each removal shifts the indexes of the attributes after it.
		for (int i = element.getAttributes().getLength() - 1; i >= 0; i--) {
			String name = element.getAttributes().item(i).getNodeName();
			if (name.startsWith("xmlns:")) {
				element.removeAttribute(name);
			}
		}
		
		// Dropping the prefix leaves only the local name, e.g. ns2:item becomes item; the node's
		// namespace URI is not changed.
		if (element.getPrefix() != null) {
			element.setPrefix(null);
		}
		
		// Only attributes are removed below, so the child list does not change during this forward
		// loop.
		for (int i = 0; i < element.getChildNodes().getLength(); i++) {
			Node node = element.getChildNodes().item(i);
			if (node instanceof Element) {
				removeSchemas((Element)node);
			}
		}
	}
	
	/**
	 * Retorna o Contexto, incializado no consturor, se utilizada a forma adequada 
	 * de criar este objeto, ou o contexto necessário conforme a classe declarada.
	 * @param declaredType	Classe declarada. Caso o contexto tivesse sido informado
	 * 						no construtor será ignorado.
	 * @return	Contexto JAXB contendo a classe declarada (ou todas do conteúdo elaborado 
	 * 			a partir dos construtores que colaboram para a construção desta ferramenta).
	 * @throws AlriToException 
	 */
	public JAXBContext getContext(Class declaredType) throws AlriToException {
		// A context from the constructor wins and declaredType is then ignored. Otherwise a new
		// context is built on every call.
		if (context != null) {
			return context;
		} else {
			try { 
				return JAXBContext.newInstance(declaredType);
			} catch (JAXBException e) {
				throw new AlriToException(e);
			}
		}
	}
	
	/**
	 * Xerializa os dados do objeto, interpretado pela classe <tt>declaredType</tt>, omitindo 
	 * a declaração de XML, identificando os dados pelo nome do elemento e o NameSpace indicados 
	 * nos parâmetros.
	 * 
	 * @param dataObject	Objeto de dados a ser serializado
	 * @param elementName	Nome do elemento para serializar o objeto
	 * @param elementNS		Namespace do elemento para serializar o objeto
	 * @param declaredType	Classe de serialização e deserialização dos dados
	 * @return				Dados serializados
	 * @throws AlriToException 
	 */
	public <T> String marshalToString(T dataObject, String elementName, String elementNS, Class declaredType) 
			throws AlriToException {
		return marshalToString(dataObject, elementName, elementNS, declaredType, DEFAULT_ENCODING);
	}
	
	/**
	 * Xerializa os dados do objeto, interpretado pela classe <tt>declaredType</tt>, omitindo 
	 * a declaração de XML, identificando os dados pelo nome do elemento e o NameSpace indicados 
	 * nos parâmetros.
	 * 
	 * @param dataObject	Objeto de dados a ser serializado
	 * @param elementName	Nome do elemento para serializar o objeto
	 * @param elementNS		Namespace do elemento para serializar o objeto
	 * @param declaredType	Classe de serialização e deserialização dos dados
	 * @param encoding		Codificação da String de dados serializados
	 * @return				Dados serializados
	 * @throws AlriToException 
	 */
	public <T> String marshalToString(T dataObject, String elementName, String elementNS, 
			Class declaredType, String encoding) throws AlriToException {
		Element element = marshalToElement(dataObject, elementName, elementNS, declaredType);
		
		DOMSource domSource = new DOMSource(element);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		StreamResult result = new StreamResult(baos);
		TransformerFactory tf = TransformerFactory.newInstance();
	 	Transformer transformer;
		try {
			transformer = tf.newTransformer();
		} catch (TransformerConfigurationException e) {
			throw new AlriToException(e);
		}
		
		transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
		// The result starts directly at the root element, with no XML declaration.
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		try {
			transformer.transform(domSource, result);
		} catch (TransformerException e) {
			throw new AlriToException(e);
		}	
		// Decodifica os bytes com a mesma codificação usada na escrita
		if (encoding != null) {
			try {
				return baos.toString(encoding);
			} catch (UnsupportedEncodingException e) {
				// codificação desconhecida: mantém a codificação padrão da plataforma
			}
		}
		return baos.toString();
	}
	
	/**
	 * Desxerializa a String <tt>xmlString</tt> informada no fomrato XML dos dados que foram
	 * serializados utilizando a classe <tt>T</tt>.
	 * 
	 * @param xmlString		String de dados serializados pelo fomrato XML
	 * @param declaredType	Classe Base dos dados a serem deserializados
	 * @return				Objeto de dados resultante da desserialização da String
	 * @throws AlriToException 
	 */
	public <T> JAXBElement<T> unmarshal(String xmlString, Class<T> declaredType) throws AlriToException {
		try {
			JAXBContext context = getContext(declaredType);

			Unmarshaller unmarshaller = context.createUnmarshaller();
			// Leitura sem DTD e sem entidades externas
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader reader = inputFactory.createXMLStreamReader(new StringReader(xmlString));
			// Passing declaredType binds the root element to it whatever the element's name, so
			// the class need not be an @XmlRootElement.
			return unmarshaller.unmarshal(reader, declaredType);
		} catch (JAXBException e) {
			throw new AlriToException(e);
		} catch (XMLStreamException e) {
			throw new AlriToException(e);
		}
	}
	
	/**
	 * Xerializa os dados do objeto, interpretado pela classe <tt>declaredType</tt>, omitindo 
	 * a declaração de XML, identificando os dados pelo nome do elemento e o NameSpace indicados 
	 * nos parâmetros.
	 * 
	 * @param dataObject	Objeto de dados a ser serializado
	 * @param elementName	Nome do elemento para serializar o objeto
	 * @param elementNS		Namespace do elemento para serializar o objeto
	 * @param declaredType	Classe de serialização e deserialização dos dados
	 * @return				Dados serializados
	 * @throws AlriToException 
	 */
	public <T> Element marshalToElement(T dataObject, String elementName, String elementNS, 
			Class declaredType) throws AlriToException {
		DOMResult domResult = new DOMResult();
		try {
			JAXBContext context = getContext(declaredType);

			// Wrapping in JAXBElement gives the root the requested name and namespace. A null
			// elementNS is taken as no namespace.
			JAXBElement<T> jaxbElement = new JAXBElement<T>(new QName(elementNS, elementName), declaredType, null, dataObject);         

			Marshaller marshaller = context.createMarshaller();
			// Fragment mode leaves out the document start events, so the marshaller writes no XML
			// declaration.
			marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
			marshaller.marshal(jaxbElement, domResult);
		} catch (JAXBException e) {
			throw new AlriToException(e);
		}
		
		// No node was given to DOMResult, so the marshaller created a Document, and its root is
		// the element built above.
		Element element = ((Document)domResult.getNode()).getDocumentElement();
		removeSchemas(element);
		return element;
	}
	
	/**
	 * Valida os dados XML <tt>xmlSource</tt> conforme o esquema descrito em <tt>schemaSource</tt>.
	 * 
	 * @param schemaSource	Fonte do esquema de validação dos dados XML
	 * @param xmlSource		Fonte dos dados XML a serem validados
	 * @throws AlriToException Em caso de dados inválidos
	 */
	public static void validate(Source schemaSource, Source xmlSource) throws AlriToException {
		validate(schemaSource, xmlSource, null);
	}
	
	/**
	 * Valida os dados XML <tt>xmlSource</tt> conforme o esquema descrito em <tt>schemaSource</tt>.
	 * 
	 * @param schemaSource	Fonte do esquema de validação dos dados XML
	 * @param xmlSource		Fonte dos dados XML a serem validados
	 * @param resolver		Resolvedor dos LSInput
	 * @throws AlriToException Em caso de dados inválidos
	 */
	public static void validate(Source schemaSource, Source xmlSource, LSResourceResolver resolver) throws AlriToException {
		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI); 									// Obtém um esquema a partir da fonte especificada
		// Without a resolver, the factory's default resolution of imports and includes is used.
		if (resolver != null) {
			factory.setResourceResolver(resolver);
		}
		try {
			Schema schema = factory.newSchema(schemaSource);
			SAXErrorHandler errorHandler = new SAXErrorHandler();
			
			Validator validator = schema.newValidator();										// Obtém um validador a partir do esquema.

			validator.setErrorHandler(errorHandler);											// Define o ErrorHandler para obter as mensagens de erro. 
			validator.validate(xmlSource); 														// Checa se a instância do documento é válida
			
			// Non-fatal errors are gathered so all of them are reported in one exception. A fatal
			// error arrives here as SAXException instead.
			if (errorHandler.hasErrors()) {
				throw new AlriToException("Dados inválidos:\r\n" + errorHandler.getMessages());
			}
		} catch (SAXException e) {
			throw new AlriToException(e.getLocalizedMessage(), e);
		} catch (IOException e) {
			throw new AlriToException(e);
		}
	}
}
