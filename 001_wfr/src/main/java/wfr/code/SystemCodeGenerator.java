/*
 * Drives code generation for every form of one system. Each form gets its own FormCodeGenerator,
 * with this generator as its parent. The full class names of those generators are gathered into a
 * literal field once all forms have started.
 */
package wfr.code;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.WFRException;

/**
 * Generates the code of a system: one FormCodeGenerator for each form, whose files (and those of
 * their components) are handed up to this generator and compiled together.
 */
public class SystemCodeGenerator extends CodeGenerator {

	private WFRSystem sys;

	public SystemCodeGenerator(DBConnection db, WFRSystem sys) throws WFRException {
		super();
		fileTemplate = "";
		this.sys = sys;
		// The generator's name is the system code passed through createName and then lower-cased.
		create(db, createName(sys.getCode()).toLowerCase(), createName(sys.getDescription()) + a.a(""));
	}

	/**
	 * Generate Code
	 * 
	 * @throws Exception
	 */
	@Override
	public void generate() throws Exception {
		StringBuffer str = new StringBuffer();
		setLiteralField(a.a(""), sys.getDescription());
		for (WFRForm form : sys.getForms().values()) {
			FormCodeGenerator generator = new FormCodeGenerator(this, db, form);
			// The compile, report and rule flags held here are passed unchanged to every form
			// generator, so all forms are generated the same way.
			generator.start(compileFile, generateReports, generateAllRules);
			str.append(a.a("") + generator.getFullClassName() + a.a(""));
		}
		setLiteralField(a.a(""), str.toString());
	}

	@Override
	protected void finalize() throws Exception {
	}

}
