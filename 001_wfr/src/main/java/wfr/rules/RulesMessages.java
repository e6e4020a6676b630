/*
 * Portuguese error texts for rule execution, held as interface fields and so implicitly public,
 * static and final. Several carry numbered placeholders such as {0}, which the caller must replace
 * with the offending value before the message is shown.
 */
package wfr.rules;

public interface RulesMessages {

    String ERROR_PARAMETER_NOT_FOUND = "Parâmetro não informado!";

    String ERROR_SQL_FUNCTION_NOT_IMPLEMENTED = "Função SQL definida não implementada.";

    /**
     * {0} is the value that failed conversion, and the escaped quotes place it inside double
     * quotes in the final text.
     */
    String ERROR_BOOLEAN_CONVERSION = "Erro de conversão: \"{0}\" para Lógico!";
    
    String ERROR_DATE_CONVERSION = "Erro de conversão: \"{0}\" para Data!";
    String ERROR_WHILE_CONDITION = "Condição do laço não informada!";
    String ERROR_VARIABLE = "Variável não informada!";
    String ERROR_UNKNOWN_TYPE = "Tipo desconhecido!";
    
    String ERROR_CONSTANT_WITHOUT_VARIABLE = "O tipo constante deve ser atribuído a uma variável!";
    
    String ERROR_DOUBLE_CONVERSION = "Erro de conversão: \"{0}\" para Fracionado!";
    String ERROR_LONG_CONVERSION = "Erro de conversão: \"{0}\" para Inteiro!";

    String ERROR_INCORRECT_DATE_PARAM = "Parâmetro de conversão para data não informado ou nulo!";

    String ERROR_PARAMETER_SQL_NOT_FOUND = "Parâmetro do SQL não informado!";
    String ERROR_RULE_NOT_FOUND = "Regra \"{0}\" não encontrada";
    /**
     * Holds three placeholders on separate lines: {0} is the called rule, {1} the expected
     * parameter count and {2} the count actually given.
     */
    String ERROR_RULE_PARAMS_COUNT = "Regra Chamada: {0}\nParâmetros Esperados: {1}\nParâmetros Definidos: {2}";

    String ERROR_ILLEGAL_FUNCTION_PARAMETER = "Uma regra servidor não pode ter chamada a sub regra cliente como parâmetro de função!";
    String ERROR_PARAMETER_TYPE = "Parâmetro informado com tipo incorreto!";
    
    
    String ERROR_IF_CONDITION = "Condição da decisão não informada!";
    /**
     * {0} is the name of the function that received the null.
     */
    String NULL_NOT_PERMITED = "Nulo não permitido na função \"{0}\"!";

}
