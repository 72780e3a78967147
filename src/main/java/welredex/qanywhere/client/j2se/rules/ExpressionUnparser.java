/*
 * Translates a selector rule into SQL in a single pass. next() scans one token ahead into _type,
 * _text and _start. The parse methods, one per grammar level, consume tokens and return the SQL
 * for what they read. ruleToSql resets the per-rule state, primes the first token and requires the
 * whole rule to be consumed. Names are mapped as they are met, so the i in each qp<i>.Value
 * matches that property's position in getPropRefs. The fields hold the rule being parsed, so one
 * instance parses one rule at a time.
 */
package welredex.qanywhere.client.j2se.rules;

import java.util.ArrayList;

/**
 * Turns a selector rule into an SQL condition for one store type. The rule is read by a small
 * recursive-descent parser:
 * <pre>
 * or        := and { OR and }
 * and       := not { AND not }
 * not       := NOT not | predicate
 * predicate := ( or ) | operand ( compare operand | [NOT] LIKE operand | IS [NOT] NULL )
 * operand   := name | 'string' | number
 * </pre>
 * Keywords are case-insensitive. The SQL re-emits only the tokens parsed. A name of a stored
 * header (ias_Priority, ...) becomes its column; any other name is a message property and becomes
 * qp&lt;i&gt;.Value, i being its index in getPropRefs().
 */
public class ExpressionUnparser {

    /**
     * Token types stored in _type. Once the characters run out, T_END is set, and further next()
     * calls keep returning it.
     */
    private static final int T_END = 0;
    private static final int T_NAME = 1;
    private static final int T_STRING = 2;
    private static final int T_NUMBER = 3;
    private static final int T_COMPARE = 4;
    private static final int T_LPAREN = 5;
    private static final int T_RPAREN = 6;

    /**
     * These words are parsed as keywords, matched without regard to case, and so are refused as a
     * bare operand name.
     */
    private static final String[] KEYWORDS = { "AND", "OR", "NOT", "LIKE", "IS", "NULL" };

    // header name -> column; ias_MessageID is handled apart because it needs the correlation name
    private static final String[][] HEADER_COLUMNS = { { "ias_Priority", "Priority" },
            { "ias_Address", "Address" }, { "ias_Originator", "Originator" },
            { "ias_Status", "Status" }, { "ias_Expires", "Expires" } };

    /**
     * A value of 2 maps ias_MessageID to mr.MsgId; any other value maps it to mv.MsgId.
     */
    private int _storeType;

    /**
     * Stays null until the rule's first property name is seen, so a rule that names only headers
     * leaves it null.
     */
    private ArrayList _propRefs;

    private String _rule;

    /**
     * 0-based index of the next unread character of _rule.
     */
    private int _pos;

    // the current token: its type, text (a string's value without quotes) and 1-based position
    private int _type;

    private String _text;

    private int _start;

    private ExpressionUnparser(int storeType) {
        _storeType = storeType;
    }

    /**
     * Returns a new instance on every call, so each caller gets its own parse state.
     */
    public static ExpressionUnparser getUnparser(int storeType) {
        return new ExpressionUnparser(storeType);
    }

    /**
     * The distinct message property names of the last rule, in order of first use, or null.
     */
    public ArrayList getPropRefs() {
        return _propRefs;
    }

    /**
     * Resets the position and the property list, so nothing is left over from an earlier or failed
     * rule. Trailing tokens throw. Example: "a = 1 b" parses "a = 1", then stops at b with
     * "Unexpected 'b' at position 7". An empty rule fails in parseOperand at position 1, "found
     * the end of the rule".
     */
    public String ruleToSql(String rule) throws ParserException {
        _rule = rule;
        _pos = 0;
        _propRefs = null;
        next();
        String sql = parseOr();
        if (_type != T_END)
            throw error("Unexpected " + describe() + " at position " + _start);
        return sql;
    }

    /**
     * OR binds loosest and chains left to right. The output keeps the rule's token order and adds
     * no parentheses, so SQL's own AND-over-OR precedence reproduces the same grouping.
     */
    private String parseOr() throws ParserException {
        String sql = parseAnd();
        while (isKeyword("OR")) {
            next();
            sql = sql + " OR " + parseAnd();
        }
        return sql;
    }

    private String parseAnd() throws ParserException {
        String sql = parseNot();
        while (isKeyword("AND")) {
            next();
            sql = sql + " AND " + parseNot();
        }
        return sql;
    }

    /**
     * The recursion lets NOT repeat: "NOT NOT a = 1" becomes "NOT NOT qp0.Value = 1".
     */
    private String parseNot() throws ParserException {
        if (isKeyword("NOT")) {
            next();
            return "NOT " + parseNot();
        }
        return parsePredicate();
    }

    private String parsePredicate() throws ParserException {
        // Parentheses are copied into the SQL, so grouping written in the rule survives.
        if (_type == T_LPAREN) {
            next();
            String sql = parseOr();
            if (_type != T_RPAREN)
                throw error("Missing ')' at position " + _start + ", found " + describe());
            next();
            return "(" + sql + ")";
        }
        String left = parseOperand();
        // The operator is passed through exactly as scanned (=, <, >, <>, <=, >=). Either side may
        // be any operand, including two literals.
        if (_type == T_COMPARE) {
            String op = _text;
            next();
            return left + " " + op + " " + parseOperand();
        }
        if (isKeyword("IS")) {
            next();
            String not = "";
            if (isKeyword("NOT")) {
                next();
                not = "NOT ";
            }
            if (!isKeyword("NULL"))
                throw error("Expected NULL at position " + _start + ", found " + describe());
            next();
            return left + " IS " + not + "NULL";
        }
        // Here NOT can only begin NOT LIKE, because a leading NOT was already taken by parseNot.
        // Example: "a NOT = 1" fails with "Expected LIKE at position 7, found '='".
        String not = "";
        if (isKeyword("NOT")) {
            next();
            not = "NOT ";
            if (!isKeyword("LIKE"))
                throw error("Expected LIKE at position " + _start + ", found " + describe());
        }
        if (isKeyword("LIKE")) {
            next();
            return left + " " + not + "LIKE " + parseOperand();
        }
        throw error("Expected a comparison, LIKE or IS at position " + _start + ", found "
                + describe());
    }

    private String parseOperand() throws ParserException {
        String sql;
        // A string's quotes are doubled again, undoing next(), which collapsed each pair: the rule
        // text 'it''s' scans to it's and is emitted as 'it''s'. A reserved word is refused as a
        // name, so "NULL = a" fails at position 1.
        if (_type == T_STRING)
            sql = "'" + _text.replace("'", "''") + "'";
        else if (_type == T_NUMBER)
            sql = _text;
        else if (_type == T_NAME && !isKeyword())
            sql = nameToSql(_text);
        else
            throw error("Expected a name or a literal at position " + _start + ", found "
                    + describe());
        // The parser advances only after a valid operand, so errors report the offending token's
        // own position.
        next();
        return sql;
    }

    /**
     * Example: "ias_Priority > 5 AND color = 'red' OR color = 'blue' AND size > 2" maps
     * ias_Priority to Priority, both uses of color to qp0.Value and size to qp1.Value. getPropRefs
     * then holds [color, size].
     */
    private String nameToSql(String name) {
        if (name.equals("ias_MessageID"))
            return _storeType == 2 ? "mr.MsgId" : "mv.MsgId";
        // Header names are matched case-sensitively, so ias_priority becomes a property name.
        for (int i = 0; i < HEADER_COLUMNS.length; i++) {
            if (HEADER_COLUMNS[i][0].equals(name))
                return HEADER_COLUMNS[i][1];
        }
        if (_propRefs == null)
            _propRefs = new ArrayList();
        // indexOf keeps one entry per distinct name, so repeated uses share one index. A new
        // name's index is the list size before it is added.
        int index = _propRefs.indexOf(name);
        if (index == -1) {
            index = _propRefs.size();
            _propRefs.add(name);
        }
        return "qp" + index + ".Value";
    }

    /**
     * Keywords are ordinary name tokens compared without case, so "and" and "AND" both match. The
     * string literal 'AND' never does.
     */
    private boolean isKeyword(String keyword) {
        return _type == T_NAME && _text.equalsIgnoreCase(keyword);
    }

    private boolean isKeyword() {
        for (int i = 0; i < KEYWORDS.length; i++) {
            if (isKeyword(KEYWORDS[i]))
                return true;
        }
        return false;
    }

    /**
     * Strings are shown by their scanned value, so doubled quotes appear single in messages.
     */
    private String describe() {
        switch (_type) {
        case T_END:
            return "the end of the rule";
        case T_STRING:
            return "string '" + _text + "'";
        default:
            return "'" + _text + "'";
        }
    }

    /**
     * Appends the whole rule, so the reported position can be found in it.
     */
    private ParserException error(String msg) {
        return new ParserException(msg + " in rule: " + _rule);
    }

    /**
     * Reads the next token into _type, _text and _start.
     */
    private void next() throws ParserException {
        int len = _rule.length();
        // Whitespace is skipped, so "a=1" and "a = 1" scan the same.
        while (_pos < len && Character.isWhitespace(_rule.charAt(_pos)))
            _pos++;
        // _start is the 1-based position of the token's first character, or len+1 at the end.
        // Example: in "  x" it is 3.
        _start = _pos + 1;
        if (_pos >= len) {
            _type = T_END;
            _text = "";
            return;
        }
        char c = _rule.charAt(_pos);
        int begin = _pos;
        if (c == '(' || c == ')') {
            _pos++;
            _type = (c == '(') ? T_LPAREN : T_RPAREN;
            _text = String.valueOf(c);
        } else if (c == '=' || c == '<' || c == '>') {
            _pos++;
            if (_pos < len && ((c == '<' && (_rule.charAt(_pos) == '>' || _rule.charAt(_pos) == '='))
                    || (c == '>' && _rule.charAt(_pos) == '=')))
                _pos++;
            _type = T_COMPARE;
            _text = _rule.substring(begin, _pos);
        } else if (c == '\'') {
            StringBuffer value = new StringBuffer();
            _pos++;
            for (;;) {
                if (_pos >= len)
                    throw error("Unterminated string starting at position " + _start);
                char s = _rule.charAt(_pos++);
                if (s == '\'') {
                    // A quote followed by another is an escaped quote: the second is skipped and
                    // one is appended. Any other quote ends the string.
                    if (_pos < len && _rule.charAt(_pos) == '\'')
                        _pos++;
                    else
                        break;
                }
                value.append(s);
            }
            _type = T_STRING;
            _text = value.toString();
        } else if (c >= '0' && c <= '9') {
            while (_pos < len && isDigit(_rule.charAt(_pos)))
                _pos++;
            if (_pos + 1 < len && _rule.charAt(_pos) == '.' && isDigit(_rule.charAt(_pos + 1))) {
                _pos++;
                while (_pos < len && isDigit(_rule.charAt(_pos)))
                    _pos++;
            }
            _type = T_NUMBER;
            _text = _rule.substring(begin, _pos);
        } else if (Character.isLetter(c) || c == '_') {
            while (_pos < len && (Character.isLetterOrDigit(_rule.charAt(_pos))
                    || _rule.charAt(_pos) == '_'))
                _pos++;
            _type = T_NAME;
            _text = _rule.substring(begin, _pos);
        } else {
            throw error("Unexpected character '" + c + "' at position " + _start);
        }
    }

    /**
     * Only ASCII digits count, unlike Character.isDigit, so digits from other scripts end a
     * number.
     */
    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }
}
