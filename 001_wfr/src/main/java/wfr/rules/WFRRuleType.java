/*
 * Maps the type names written in rule XML to a small set of value types, each with its flow name.
 * get normalises a name with RulesFunctions.reduceVariable and matches it against flow names and
 * constant names. It then falls back to a few aliases and finally to OBJECT.
 */
package wfr.rules;

/**
 * Tipos de valor das regras. O nome de fluxo e o nome do tipo usado no XML da
 * regra (RulesConstants); os tipos sem nome proprio usam o nome da constante.
 */
public enum WFRRuleType {
	NULL(RulesConstants.NULL), STRING(RulesConstants.LETRAS), LONG(RulesConstants.INTEIRO), DOUBLE(RulesConstants.FRACIONADO),
	BOOLEAN(RulesConstants.LOGICO), DATE(RulesConstants.DATA), OBJECT(), RESULTSET(RulesConstants.TABELA);

	private String flowName;

	private WFRRuleType() {
		// Only OBJECT uses this constructor, so its flow name is OBJECT itself.
		this.flowName = name();
	}

	private WFRRuleType(String flowName) {
		this.flowName = flowName;
	}

	public String getFlowName() {
		return flowName;
	}

	/**
	 * Tipo correspondente ao nome de tipo da regra, com ou sem acentos; os
	 * tipos de texto do compilador (campo, componente, formulario...) sao
	 * STRING e os nao conhecidos sao OBJECT, como as variaveis do compilador.
	 */
	public static WFRRuleType get(String name) {
		// Null or blank names give NULL before any normalisation.
		if (name == null || name.trim().length() == 0) {
			return NULL;
		}
		String type = RulesFunctions.reduceVariable(name, true);
		for (WFRRuleType t : values()) {
			// Checked in declaration order, so the first constant whose flow name or constant name
			// equals the reduced text wins.
			if (t.flowName.equals(type) || t.name().equals(type)) {
				return t;
			}
		}
		if (RulesConstants.NUMERO.equals(type)) {
			return DOUBLE;
		} else if (RulesConstants.HORA.equals(type)) {
			return DATE;
		} else if (RulesConstants.CAMPO.equals(type) || RulesConstants.COMPONENTE.equals(type)
				|| RulesConstants.FORMULARIO.equals(type) || RulesConstants.RELATORIO.equals(type)) {
			return STRING;
		}
		return OBJECT;
	}
}
