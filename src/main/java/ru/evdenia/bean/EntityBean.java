/*
 * Stores one JSON document per record kind under a fixed integer key. The JSON is wrapped in
 * JsonNodeUtils.JsonNodeDB so ORMLite can persist it as a serialized column. getData unwraps it
 * and gives a JSON null node when no wrapper is set.
 */
package ru.evdenia.bean;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import ru.evdenia.db.JsonNodeUtils;

/** Класс для хранения произвольных сущностей (например, клубных карт, купонов и транзакций) */
public class EntityBean {

    public static final String DB_ID = "id";
    public static final String DB_NODE = "node";

    /**
     * Fixed keys for the three record kinds; since id is the primary key, each kind has at most
     * one row.
     */
    public static final int ID_CARDS = 1;
    public static final int ID_COUPONS = 2;
    public static final int ID_TRANSACTIONS = 3;

    @DatabaseField(columnName = DB_ID, id = true)
    private int id;
    @DatabaseField(columnName = DB_NODE, dataType = DataType.SERIALIZABLE)
    private JsonNodeUtils.JsonNodeDB nodeWrapper;

    /**
     * No-argument constructor for ORMLite, which creates instances when reading rows.
     */
    public EntityBean() {
    }
    
    public EntityBean(int id, JsonNode node) {
        setId(id);
        setData(node);
    }

    /** ID записи */
    public int getId() {
        return id;
    }

    /** ID записи */
    public void setId(int id) {
        this.id = id;
    }

    /** вернуть завернутые данные */
    public JsonNodeUtils.JsonNodeDB getNodeWrapper() {
        return nodeWrapper;
    }

    /** Возвращает данные JSON */
    public JsonNode getData() {
        // Falls back to a NullNode, whose path() and size() still work, so readers need no null
        // check; the fallback applies only while no wrapper has been set.
        return (nodeWrapper != null) ? nodeWrapper.node : JsonNodeFactory.instance.nullNode();
    }

    /** Сохраняет данные JSON */
    public void setData(JsonNode data) {
        nodeWrapper = new JsonNodeUtils.JsonNodeDB(data);
    }
}
