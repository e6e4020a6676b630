/*
 * Generates the code for one form component, as a child of a FormCodeGenerator. The constructor
 * derives a capitalized class name and registers it under the form generator's package, and
 * generate then fills template fields with system, form and component data before emitting actions
 * and properties. Whether actions and properties go out as template literals or as separate XML
 * files saved beside the class is decided by a setting read from properties. Every file produced
 * is handed up to the form generator rather than kept here.
 */
package wfr.code;

import java.util.List;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.WFRException;
import wfr.rules.RulesFunctions;

public class ComponentCodeGenerator extends CodeGenerator {

	private FormCodeGenerator formCodeGenerator;

	private WFRForm form;

	private WFRSystem sys;

	private WFRComponent com;

	private String name;

	/**
	 * Loads the property metadata template first, because both branches build their output from
	 * the component's properties. In the XML branch the properties are also saved under src_path,
	 * and under class_path when compileFile is set.
	 */
	private void generateComponentProperties() throws Exception {
		com.getComponentProperties().getMetadata().load(template_path + a.a(""));
		if ("".equalsIgnoreCase(properties.getString(a.a("")))) {
			setLiteralField(a.a(""), generateWebrunXMLProperties(com.getComponentProperties(), a.a(""), "    ", true));
			com.getComponentProperties().save(src_path + getClassName() + a.a(""));
			if (compileFile) {
				com.getComponentProperties().save(class_path + getClassName() + a.a(""));
			}
		} else {
			setLiteralField(a.a(""), generateWebrunProperties(com.getComponentProperties(), a.a(""), "    ", true));
		}
	}

	public ComponentCodeGenerator(FormCodeGenerator formCodeGenerator, DBConnection db, WFRComponent com) throws WFRException {
		super();
		this.formCodeGenerator = formCodeGenerator;
		cancelCompileOperation = true;
		fileTemplate = "";
		this.form = com.getForm();
		this.sys = form.getSystem();
		this.com = com;
		name = RulesFunctions.translateAcentos(this.com.getName());
		// Upper-cases only the first character, so "botao" becomes "Botao". An empty name makes
		// substring(0, 1) throw StringIndexOutOfBoundsException.
		name = name.substring(0, 1).toUpperCase() + name.substring(1);
		// Uses the parent form generator's package, so all components of a form share one package.
		create(db, formCodeGenerator.getPackageName(), name);
	}

	/**
	 * Generate Code
	 * 
	 * @throws Exception
	 */
	@Override
	public void generate() throws Exception {
		setField(a.a(""), com.getCode());
		setLiteralField("", String.valueOf(com.getType()));
		setLiteralField(a.a(""), sys.getDescription());
		setLiteralField(a.a(""), form.getDescription());
		setLiteralField(a.a(""), com.getCodeStr());
		// Falls back to the component name when the description is empty. The description must be
		// non-null, since length() is called on it.
		setLiteralField(a.a(""), com.getDescription().length() > 0 ? com.getDescription() : com.getName());
		generateActions();
		generateComponentProperties();
	}

	/**
	 * Generate the Component Properties into XML file
	 * 
	 * @throws Exception
	 */
	public void generateXMLComponentProperties() throws Exception {
		com.getComponentProperties().getMetadata().load(template_path + a.a(""));
		com.getComponentProperties().save(src_path + getClassName() + a.a(""));
		if (compileFile) {
			com.getComponentProperties().save(class_path + getClassName() + a.a(""));
		}
	}

	/**
	 * Generate XML Actions
	 * 
	 * @throws Exception
	 */
	public void generateXMLActions() throws Exception {
		generateActions(com.getAllActions());
	}

	/**
	 * Generate Actions
	 * 
	 * @throws Exception
	 */
	private void generateActions() throws Exception {
		// The XML branch emits the actions through generateActions(List) and puts only a
		// class-name reference into the field. The other branch inlines the generated action code.
		if ("".equalsIgnoreCase(properties.getString(a.a("")))) {
			generateActions(com.getAllActions());
			setLiteralField(a.a(""), a.a("") + className + 
				a.a(""));
		} else {
			setLiteralField(a.a(""), generateActions(com.getAllActions(), a.a(""), "    ", true));
		}
	}

	/**
	 * @return the com
	 */
	public WFRComponent getComponent() {
		return com;
	}

	/**
	 * Delegates so that files from every component collect in the form generator, which passes
	 * them on to the system generator.
	 */
	@Override
	public void addFile(String filename, String fileContent) {
		formCodeGenerator.addFile(filename, fileContent);
	}

	@Override
	public void addFiles(List<ClassCode> ret) {
		formCodeGenerator.addFiles(ret);
	}

	@Override
	protected void finalize() throws Exception {
	}

}
