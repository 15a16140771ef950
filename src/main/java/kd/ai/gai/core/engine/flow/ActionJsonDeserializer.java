/*
 * Turns one JSON object into the Action subclass named by its "type" code. The object is first
 * parsed whole into an ordered JSONObject. The class is then looked up with classOf, and the
 * object's text is parsed again as that class with ordered fields, so parameter groups and
 * definitions keep their order. A value that is not an object gives null, and a type code with no
 * class of its own gives a plain Action.
 */
package kd.ai.gai.core.engine.flow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.JavaBeanDeserializer;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;

import kd.ai.gai.core.enuz.ProcessNodeType;

/**
 * Reads an {@link Action} from JSON as the subclass of its node type code ("type"). A node type
 * without a subclass of its own (the loop and parallel starts, break-loop ...) is read as a plain
 * Action.
 */
public final class ActionJsonDeserializer implements ObjectDeserializer {

    @Override
    @SuppressWarnings("unchecked")
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        // Saves the caller's OrderedField setting so it can be put back after this parse.
        boolean ordered = parser.lexer.isEnabled(Feature.OrderedField);
        // With OrderedField on, the parsed JSONObject keeps its keys in document order, and
        // re-serializing it later keeps that order.
        parser.lexer.config(Feature.OrderedField, true);
        Object value;
        try {
            value = parser.parse(fieldName);
        } finally {
            // This runs in finally so that even a failed parse leaves the caller's lexer setting
            // as it was.
            parser.lexer.config(Feature.OrderedField, ordered);
        }
        // A JSON null, an array or a scalar is not an action and reads as null.
        if (!(value instanceof JSONObject)) {
            return null;
        }
        JSONObject json = (JSONObject) value;
        Class<? extends Action> clazz = classOf(json.getString("type"));
        ParserConfig config = parser.getConfig();
        // The default features plus OrderedField, so the nested objects of the second parse go
        // into ordered maps and the groups keep their order from the text.
        int features = JSON.DEFAULT_PARSER_FEATURE | Feature.OrderedField.mask;
        if (clazz == Action.class) {
            // Action itself is read by a plain bean reader, as this reader is Action's own.
            DefaultJSONParser plain = new DefaultJSONParser(json.toJSONString(), config, features);
            // Parsing with JSON.parseObject and Action.class would reach this reader again through
            // Action's JSONType annotation and recurse without end.
            T action = new JavaBeanDeserializer(config, Action.class).deserialze(plain, Action.class, fieldName);
            // Resolves the references fastjson queued while reading the bean, before the temporary
            // parser is closed.
            plain.handleResovleTask(action);
            plain.close();
            return action;
        }
        // Every other class goes through the regular entry point with the same config, so the
        // fields it declares are read as well.
        return (T) JSON.parseObject(json.toJSONString(), clazz, config, features);
    }

    @Override
    public int getFastMatchToken() {
        // Tells fastjson that the value is expected to start with an opening brace.
        return JSONToken.LBRACE;
    }

    /**
     * The action class of a node type code.
     */
    static Class<? extends Action> classOf(String type) {
        ProcessNodeType nodeType = Node.typeOf(type);
        // A code that Node.typeOf does not recognise comes back as null and is read as a plain
        // Action.
        if (nodeType == null) {
            return Action.class;
        }
        switch (nodeType) {
            case Llm:
                return LLMAction.class;
            // CusOption and PresetOption codes both map to JavaPluginAction.
            case CusOption:
            case PresetOption:
                return JavaPluginAction.class;
            case Message:
                return MessageAction.class;
            case AskUser:
                return AskUserAction.class;
            case Repo:
                return RepoAction.class;
            case RepoReply:
                return RepoReplyAction.class;
            case Loop:
                return LoopAction.class;
            case SetVariable:
                return SetVariableAction.class;
            case Parallel:
                return ParallelAction.class;
            case Code:
                return CodeAction.class;
            case Tool:
                return ToolAction.class;
            case Vision:
                return VisionAction.class;
            case BILLQUERY:
                return BillQueryAction.class;
            case QueryEntity:
                return BillNLQueryAction.class;
            case BillOperate:
                return BillOperateAction.class;
            case BILLSave:
                return BillSaveAction.class;
            case RecommendQuestion:
                return RecommendAction.class;
            // Any code not listed here is read as a plain Action with only the common fields.
            default:
                return Action.class;
        }
    }
}
