/*
 * Generates the code for one form and drives a ComponentCodeGenerator for each of its components,
 * sitting between the SystemCodeGenerator and the component generators. generate writes the form
 * fields, then the properties, then the components, then the actions. Component output is gathered
 * into one StringBuffer and stored as a single literal field. A setting read from properties
 * chooses between full generation through start and XML-only output for each component. All
 * produced files are forwarded to the system generator.
 */
package wfr.code;

import java.util.List;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.WFRException;

public class FormCodeGenerator extends CodeGenerator {

	private WFRForm form;

	private WFRSystem sys;

	private String name;

	private ComponentCodeGenerator systemComponentGenerator;

	private SystemCodeGenerator systemCodeGenerator;

	/**
	 * In the XML branch the properties file is saved under src_path, and also under class_path
	 * when compileFile is set.
	 */
	private void generateProperties() throws Exception {
		form.getFormProperties().getMetadata().load(template_path + a.a(""));
		if ("".equalsIgnoreCase(properties.getString(a.a("")))) {
			setLiteralField(a.a(""), generateWebrunXMLProperties(form.getFormProperties(), a.a(""), "    ", true));
			form.getFormProperties().save(src_path + className + a.a(""));
			if (compileFile) {
				form.getFormProperties().save(class_path + className + a.a(""));
			}
		} else {
			setLiteralField(a.a(""), generateWebrunProperties(form.getFormProperties(), a.a(""), "    ", true));
		}
	}

	private void generateComponents() throws Exception {
		StringBuffer str = new StringBuffer();
		for (WFRComponent com : form.getComponents().values()) {
			// Components of type 'Z' get no generator
			if (com.getType() != 'Z') {
				ComponentCodeGenerator generator = new ComponentCodeGenerator(this, db, com);
				// In the first branch each component runs its own full generation and compile
				// cycle via start. In the second branch only its actions and properties XML are
				// written, and the markup referencing the component's class is assembled here.
				if (a.a("").equalsIgnoreCase(properties.getString(a.a("")))) {
					generator.start(compileFile,  generateReports, generateAllRules);
					str.append(a.a("") + (com.getDescription().length() > 0 ? com.getDescription() : com.getName()) + a.a(""));
					str.append(a.a("") + generator.getClassName() + a.a(""));
				} else {
					generator.setCompileFile(compileFile);
					generator.generateXMLActions();
					generator.generateXMLComponentProperties();
					str.append(a.a("") + (com.getDescription().length() > 0 ? com.getDescription() : com.getName()) + a.a(""));
					str.append(a.a("") + com.getCode() + 
							a.a("") + com.getType() + a.a(""));
					str.append(a.a(""));
					str.append(a.a("") + generator.getClassName() + a.a(""));
					str.append(a.a(""));
					str.append(a.a(""));
					str.append(a.a(""));
					str.append(a.a("") + generator.getClassName() + a.a(""));
					str.append(a.a(""));
					str.append(a.a(""));
					str.append(a.a(""));
				}
				// If several components have type 'S', the one iterated last overwrites the
				// earlier ones. If none has that type, the field stays null.
				if (com.getType() == 'S') {
					systemComponentGenerator = generator;
				}
			}
		}
		// The field is written once, after the loop, so it holds the markup for every non-'Z'
		// component in iteration order.
		setLiteralField(a.a(""), str.toString());
	}

	public FormCodeGenerator(SystemCodeGenerator systemCodeGenerator, DBConnection db, WFRForm form) throws WFRException {
		super();
		this.systemCodeGenerator = systemCodeGenerator;
		cancelCompileOperation = true;
		fileTemplate = "";
		this.form = form;
		this.sys = form.getSystem();
		// The form description is used twice: once with a suffix for the class name, and once
		// lower-cased as the last segment of the package under the system's package.
		name = createName(form.getDescription()) + a.a("");
		create(db, systemCodeGenerator.getPackageName() + a.a("") + createName(form.getDescription()).toLowerCase(), name);
	}

	/**
	 * Generate Code
	 * 
	 * @throws Exception
	 */
	@Override
	public void generate() throws Exception {
		setField(a.a(""), form.getCode());
		setLiteralField(a.a(""), systemCodeGenerator.getFullClassName());
		setLiteralField(a.a(""), sys.getDescription());
		setLiteralField(a.a(""), form.getDescription());
		generateProperties();
		// Components are generated after the properties. Before generate runs,
		// getSystemComponentGenerator returns null.
		generateComponents();
		generateActions();
	}

	/**
	 * Generate Actions
	 * 
	 * @throws Exception
	 */
	private void generateActions() throws Exception {
		if ("".equalsIgnoreCase(properties.getString(a.a("")))) {
			generateActions(form.getAllActions());
			setLiteralField(a.a(""), a.a("") + className + 
				a.a(""));
		} else {
			setLiteralField(a.a(""), generateActions(form.getAllActions(), a.a(""), "    ", false));
		}
	}

	/**
	 * @return the systemComponentGenerator
	 */
	public ComponentCodeGenerator getSystemComponentGenerator() {
		return systemComponentGenerator;
	}

	@Override
	public void addFile(String filename, String fileContent) {
		// Forwards upward so that every form's and component's files end up in the system
		// generator.
		systemCodeGenerator.addFile(filename, fileContent);
	}

	@Override
	public void addFiles(List<ClassCode> ret) {
		systemCodeGenerator.addFiles(ret);
	}

	@Override
	protected void finalize() throws Exception {
	}

}
