package kd.ai.gai.core.flow.param.define;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.JSONLexer;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParseContext;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.JavaBeanDeserializer;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;

import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.flow.param.dimension.ParamType;

/**
 * Reads a {@link ParamDefinition} from JSON as its own subclass: a definition with a message
 * type is a message, type ARRAY an array, type OBJECT an object, any other a basic parameter.
 * Definitions are written with "messageType" or "type" first; read in that order, the rest of the
 * object is read by the subclass's bean reader in the same pass, so shared definitions written
 * as references resolve. Objects in another order are read whole first.
 */
public final class ParamDefinitionJsonDeserializer implements ObjectDeserializer {

    private static final String KEY_TYPE = "type";
    private static final String KEY_MESSAGE_TYPE = "messageType";
    private static final String KEY_REF = "$ref";

    @Override
    @SuppressWarnings("unchecked")
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        JSONLexer lexer = parser.lexer;
        ParserConfig config = parser.getConfig();
        if (lexer.token() == JSONToken.NULL) {
            lexer.nextToken(JSONToken.COMMA);
            return null;
        }
        if (lexer.token() != JSONToken.LBRACE) {
            // No object at all: the bean reader rejects it.
            return new JavaBeanDeserializer(config, ParamDefinition.class).deserialze(parser, type, fieldName);
        }
        String key = lexer.scanSymbol(parser.getSymbolTable());
        if (key == null) {
            // An empty object.
            lexer.nextToken(JSONToken.COMMA);
            return (T) new BasicParamDefinition();
        }
        if (KEY_REF.equals(key)) {
            return (T) readReference(parser);
        }
        if (KEY_TYPE.equals(key) || KEY_MESSAGE_TYPE.equals(key)) {
            lexer.nextTokenWithColon(JSONToken.LITERAL_STRING);
            String value = lexer.token() == JSONToken.LITERAL_STRING ? lexer.stringVal() : null;
            lexer.nextToken(JSONToken.COMMA);
            Class<? extends ParamDefinition> clazz = KEY_MESSAGE_TYPE.equals(key)
                    ? MessageParamDefinition.class : classOfType(value);
            ParamDefinition definition = config.getDeserializer(clazz).deserialze(parser, clazz, fieldName);
            if (definition instanceof MessageParamDefinition && value != null) {
                ((MessageParamDefinition) definition).setMessageType(MessageType.valueOf(value));
            } else if (definition instanceof BasicParamDefinition && value != null) {
                ((BasicParamDefinition) definition).setType(ParamType.valueOf(value));
            }
            return (T) definition;
        }
        JSONObject json = new JSONObject(true);
        lexer.nextTokenWithColon();
        json.put(key, parser.parse(key));
        if (lexer.token() == JSONToken.COMMA) {
            parser.parseObject(json, fieldName);
        } else {
            lexer.nextToken(JSONToken.COMMA);
        }
        Class<? extends ParamDefinition> clazz = json.get(KEY_MESSAGE_TYPE) != null
                ? MessageParamDefinition.class : classOfType(json.getString(KEY_TYPE));
        return (T) JSON.parseObject(json.toJSONString(), clazz, config,
                JSON.DEFAULT_PARSER_FEATURE | Feature.OrderedField.mask);
    }

    /**
     * A definition written again as a reference ({"$ref": path}) to one read before. A reference
     * that cannot be resolved yet is left to the parser to resolve at the end, as fastjson does.
     */
    private static Object readReference(DefaultJSONParser parser) {
        JSONLexer lexer = parser.lexer;
        lexer.nextTokenWithColon(JSONToken.LITERAL_STRING);
        String ref = lexer.stringVal();
        ParseContext context = parser.getContext();
        Object object;
        if ("@".equals(ref)) {
            object = context == null ? null : context.object;
        } else if ("..".equals(ref)) {
            object = context == null || context.parent == null ? null : context.parent.object;
        } else if ("$".equals(ref)) {
            ParseContext root = context;
            while (root != null && root.parent != null) {
                root = root.parent;
            }
            object = root == null ? null : root.object;
        } else {
            object = parser.resolveReference(unescape(ref));
        }
        if (object == null) {
            parser.addResolveTask(new DefaultJSONParser.ResolveTask(context, unescape(ref)));
            parser.setResolveStatus(DefaultJSONParser.NeedToResolve);
        }
        lexer.nextToken(JSONToken.RBRACE);
        if (lexer.token() != JSONToken.RBRACE) {
            throw new JSONException("illegal reference of a parameter definition: " + ref);
        }
        lexer.nextToken(JSONToken.COMMA);
        return object;
    }

    private static String unescape(String ref) {
        if (ref.indexOf('\\') < 0) {
            return ref;
        }
        StringBuilder sb = new StringBuilder(ref.length());
        for (int i = 0; i < ref.length(); i++) {
            char ch = ref.charAt(i);
            if (ch == '\\' && i + 1 < ref.length()) {
                ch = ref.charAt(++i);
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    private static Class<? extends ParamDefinition> classOfType(String type) {
        if (ParamType.ARRAY.name().equals(type)) {
            return ArrayParamDefinition.class;
        }
        if (ParamType.OBJECT.name().equals(type)) {
            return ObjectParamDefinition.class;
        }
        return BasicParamDefinition.class;
    }

    @Override
    public int getFastMatchToken() {
        return JSONToken.LBRACE;
    }
}
