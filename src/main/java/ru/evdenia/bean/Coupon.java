package ru.evdenia.bean;

import com.j256.ormlite.field.DatabaseField;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.evdenia.utils.ToolBox;

/** Класс Купон, используется для хранения купона в базе */
public class Coupon {

    public static final String DB_ID = "id";
    public static final String DB_BODY = "body";
    public static final String DB_RECEIVE_TIME = "receiveTime";
    public static final String DB_STATE = "state";
    
    /**
     * ORMLite assigns this value on insert; it is not set by hand.
     */
    @DatabaseField(columnName = DB_ID, generatedId = true)
    private int id;
    @DatabaseField(columnName = DB_BODY)
    private String body;
    @DatabaseField(columnName = DB_RECEIVE_TIME)
    private long receiveTime;
    @DatabaseField(columnName = DB_STATE)
    private int stateId;
    
    public String numberPrefix;
    public String numberSuffix;

	/**
	 * Разбирает тело купона на 5 полей (группы регулярного выражения);
	 * к полю с индексом 3 (дата окончания) добавляется "GMT+4".
	 * Возвращает null, если тело пустое или не подходит под шаблон.
	 */
    public static String[] parseBody(String body) {
        String[] coupon = null;
        if (!ToolBox.isEmpty(body)) {
            Matcher m = PATTERN.matcher(body);
            // find() rather than matches(), so any text before the first "# " is skipped.
            if (m.find()) {
                final int GROUPS = 5;
                coupon = new String[GROUPS];
                for (int i = 0; i < GROUPS; i++) {
                    // Group 0 is the whole match, so the fields start at group 1. Every group is
                    // required by the pattern, so none is null after a match.
                    coupon[i] = m.group(i + 1);
                }
                // The zone is appended with no separator, so group 3 must end right where the zone
                // text can follow.
                coupon[3] = coupon[3].concat("GMT+4");
            }
        }
        return coupon;
    }
    
    
    /** Порядковый номер купона */
    public int getId() {
        return id;
    }

    /** Порядковый номер купона */
    public void setId(int id) {
        this.id = id;
    }

    /** Тело купона */
    public String getBody() {
        return body;
    }

	/** Тело купона */
    public void setBody(String body) {
        this.body = body;
    }

    /** Время получения купона */
    public long getReceiveTime() {
        return receiveTime;
    }

    /** Время получения купона */
    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }

    /** возвращает Id статуса */
    public int getStateId() {
        return stateId;
    }

    /** Устанавливает Id статуса */
    public void setStateId(int stateId) {
        this.stateId = stateId;
    }

    private static final Pattern PATTERN =
            Pattern.compile("# ([^,]*), [^ ]* - ([^,]*), [^ ]* - ([^.]*)\\D*(.*)\\. [A-Za-z\" ]* (.*)");
}
