/*
 * Parses an operator symbol held in a JSON primitive into an ExpressionOperator. A null element
 * and a non-primitive element are each rejected with JsonParseException. Every one of the thirteen
 * enum constants has exactly one symbol in the switch.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class ExpressionOperatorDeserializer
        implements JsonDeserializer<ExpressionOperator> {
    @Override
    public ExpressionOperator deserialize(JsonElement jsonElement, Type type,
            JsonDeserializationContext jsonDeserializationContext) {
        if (jsonElement == null) {
            throw new JsonParseException("Can't parse null");
        } else if (!jsonElement.isJsonPrimitive()) {
            throw new JsonParseException("Operator must be a primitive");
        } else {
            // Numbers and booleans are primitives too, so getAsString turns 5 into "5". That
            // string matches no case and ends in the throw below.
            String operatorString = jsonElement.getAsJsonPrimitive().getAsString();
            if (operatorString != null) {
                // Matching is exact and sensitive to whitespace. " + " and a single "=" are both
                // rejected. "<=" is matched as a whole string, never as "<" followed by "=".
                switch (operatorString) {
                    case "*":
                        return ExpressionOperator.MULTIPLICATION;
                    case "+":
                        return ExpressionOperator.ADDITION;
                    case "-":
                        return ExpressionOperator.SUBTRACTION;
                    case "/":
                        return ExpressionOperator.DIVISION;
                    case "<":
                        return ExpressionOperator.LT;
                    case ">":
                        return ExpressionOperator.GT;
                    case "!=":
                        return ExpressionOperator.NOT_EQUALS;
                    case "&&":
                        return ExpressionOperator.AND;
                    case "<=":
                        return ExpressionOperator.LTE;
                    case "==":
                        return ExpressionOperator.EQUALS;
                    case ">=":
                        return ExpressionOperator.GTE;
                    case "??":
                        return ExpressionOperator.NIL_COALESCE;
                    case "||":
                        return ExpressionOperator.OR;
                    // Falls out of the switch to the shared throw. A null operatorString takes the
                    // same path.
                    default:
                        break;
                }
            }
            // The message quotes the input, so "=" produces: Unrecognized operator string '='.
            throw new JsonParseException(
                    "Unrecognized operator string '" + operatorString + "'");
        }
    }
}
