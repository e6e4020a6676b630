/*
 * Shared string keys for the rules package. Every constant except TAB, NEW_LINE, SQLCONSULTA and
 * SQLATUALIZACAO holds its own name in upper case, so a key can be compared directly with text
 * read from a rule definition. Classes that implement this interface, as WFRJSRule does, use the
 * names unqualified. WFRJSRule passes PARAM, VAR and TYPE to JDOM lookups when it loads a rule. As
 * interface fields, all of these constants are implicitly public, static and final, whatever
 * modifiers are written.
 */
package wfr.rules;

public interface RulesConstants {
		/**
		 * Holds two space characters rather than a tab character, so text built with it is
		 * indented with spaces, and NEW_LINE is a bare line feed rather than the platform
		 * separator.
		 */
		public static final String TAB =  "  ";	
        public static final String NEW_LINE = "\n";
        
		public static final String FORMULARIO = "FORMULARIO";
		public static final String RELATORIO = "RELATORIO";
		
        public static final String REFERENCE = "REFERENCE";

        /**
         * Logical OR and AND keys. The bitwise group below has its own names, so OPROR and
         * OPRORBIT never match each other.
         */
        public static final String OPROR = "OPROR";
        public static final String OPRAND = "OPRAND";

        // Operadores bit a bit
        public static final String OPRANDBIT = "OPRANDBIT";
        public static final String OPRORBIT = "OPRORBIT";
        public static final String OPRXOR = "OPRXOR";
        public static final String OPRSHIFTRIGHT = "OPRSHIFTRIGHT";
        public static final String OPRSHIFTLEFT = "OPRSHIFTLEFT";
        public static final String OPRUNSIGNEDSHIFTRIGHT = "OPRUNSIGNEDSHIFTRIGHT";

        public static final String OPRIF = "OPRIF";
        public static final String COMPONENTE = "COMPONENTE";
        public static final String COMPONENTNAME = "COMPONENTNAME";
        public static final String EXPRESSION = "EXPRESSION";
        public static final String RULERETURN = "RULERETURN";
        public static final String COMPOSE = "COMPOSE";
        public static final String TABELA = "TABELA";
        public static final String PROPRIEDADE = "PROPRIEDADE";
        /**
         * INTEIRO, NUMERO, LETRAS and FRACIONADO, with DATA, HORA and LOGICO further down, are
         * type keys. The conversion errors in RulesMessages name the Inteiro, Fracionado, Data and
         * Lógico types.
         */
        public static final String INTEIRO = "INTEIRO";
        public static final String NUMERO = "NUMERO";
        public static final String LETRAS = "LETRAS";
        public static final String FRACIONADO = "FRACIONADO";
        public static final String RESTRICTIONS = "RESTRICTIONS";
        public static final String DECISION = "DECISION";
        public static final String IFTRUE = "IFTRUE";
        public static final String IFFALSE = "IFFALSE";
        public static final String COMMAND = "COMMAND";
        public static final String NULL = "NULL";
        public static final String NAME = "NAME";
        public static final String COMPARE = "COMPARE";
        /**
         * The comparison operators share the SO prefix, which keeps them apart from the OPR and
         * SQL groups, and each value repeats its name.
         */
        public static final String SONOTEQUAL = "SONOTEQUAL";
        public static final String SOEQUAL = "SOEQUAL";
        public static final String SOGREATERTHAN = "SOGREATERTHAN";
        public static final String SOGREATERTHANOREQUALTO = "SOGREATERTHANOREQUALTO";
        public static final String SOLESSTHAN = "SOLESSTHAN";
        public static final String SOLESSTHANOREQUALTO = "SOLESSTHANOREQUALTO";
        public static final String SOISNULL = "SOISNULL";
        public static final String SOINLIST = "SOINLIST";
        public static final String SOBETWEEN = "SOBETWEEN";
        public static final String SOLIKE = "SOLIKE";
        public static final String SOLIKESTARTING = "SOLIKESTARTING";
        public static final String SOLIKEEND = "SOLIKEEND";

        /**
         * DATA and DATE are separate keys with different values, so a comparison against one never
         * matches text holding the other.
         */
        public static final String DATA = "DATA";
        public static final String DATE = "DATE";
        public static final String HORA = "HORA";
        public static final String CAMPO = "CAMPO";
        public static final String LOGICO = "LOGICO";
        public static final String VARIABLE = "VARIABLE";
        public static final String VAR = "VAR";
        public static final String TYPE = "TYPE";

        public static final String DEFINE = "DEFINE";
        public static final String RETURN = "RETURN";
        public static final String WHILE = "WHILE";
        public static final String CALLRULE = "CALLRULE";
        public static final String FUNCTION = "FUNCTION";

        /**
         * AND, SQLAND and OPRAND (above) are three distinct keys, so code must test for the exact
         * one it expects.
         */
        public static final String AND = "AND";
        public static final String SQLAND = "SQLAND";
        public static final String SQLOR = "SQLOR";

        public static final String NOT = "NOT";
        public static final String SQLNOT = "SQLNOT";
        public static final String REALNAME = "REALNAME";

        public static final String SQLSUM = "SQLSUM";
        public static final String SQLAVG = "SQLAVG";

        public static final String SQL = "SQL";
        public static final String PSQL = "PSQL";
        public static final String SQLFIELD = "SQLFIELD";
        public static final String SQLFUNCTION = "SQLFUNCTION";
        public static final String SQLADD = "SQLADD";
        public static final String SQLSUBTRACT = "SQLSUBTRACT";
        public static final String SQLMULTIPLY = "SQLMULTIPLY";
        public static final String SQLDIVIDE = "SQLDIVIDE";
        public static final String SQLCONCAT = "SQLCONCAT";
        public static final String SQLCONSTANT = "SQLCONSTANT";
        
     /**
      * WFRJSRule.init expects one PARAM child per rule input, each carrying a TYPE attribute, and
      * one VAR child per variable.
      */
     public static final String PARAM = "PARAM";
     /**
      * These are the only keys whose values differ from the constant names, because they add an
      * underscore. Text matching must therefore use SQL_CONSULTA and SQL_ATUALIZACAO, not the
      * field names.
      */
     public static final String SQLCONSULTA = "SQL_CONSULTA";
     public static final String SQLATUALIZACAO = "SQL_ATUALIZACAO";
     public static final String PARAMSCOUNT = "PARAMSCOUNT";
     public static final String PARAMS = "PARAMS";
     public static final String TABLE = "TABLE";
     public static final String INSERT = "INSERT";
     public static final String SELECT = "SELECT";
     public static final String DELETE = "DELETE";
     public static final String UPDATE = "UPDATE";
     public static final String CONSTANT = "CONSTANT";
     public static final String EBFEVENTASSOCIATE = "EBFEVENTASSOCIATE";
     public static final String EBFEXECUTEJS = "EBFEXECUTEJS";
     public static final String CONDITION = "CONDITION";
     public static final String FLUXO = "FLUXO";
     public static final String DECLARERETURN = "DECLARERETURN";
     public static final String HEADER = "HEADER";
     
     /**
      * DESCRIPTION, AUTHOR, REMARK and ID follow the same rule as the rest: the value is the
      * upper-case name itself.
      */
     public static final String DESCRIPTION = "DESCRIPTION";
     public static final String AUTHOR = "AUTHOR";
     public static final String REMARK = "REMARK";
     public static final String ID = "ID";
		
     public static final String ACTION = "ACTION";     
     public static final String ACTIVITY = "ACTIVITY";
		
     public static final String COR = "COR";
        
}
