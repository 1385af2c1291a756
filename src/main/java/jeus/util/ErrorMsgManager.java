package jeus.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * Registry of the message catalogues (JeusMessage_* classes). Each catalogue calls
 * {@link #init(Class)} from its static block; every id field <code>_N</code> (or
 * <code>PREFIX_N</code>) then gets an id that is unique in this process, and its
 * <code>_N_LEVEL</code> and <code>_N_MSG</code> are registered under that id. Lookups format the
 * message with {@link MessageFormat}.
 * <p>
 * It logs nothing itself: catalogues are loaded while loggers are created.
 */
public final class ErrorMsgManager {
    private static final Pattern ID_FIELD = Pattern.compile("[A-Z]*_\\d+");
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final Map<Integer, Message> messages = new ConcurrentHashMap<Integer, Message>();

    private ErrorMsgManager() {
    }

    private static final class Message {
        final String code;
        final Level level;
        final String pattern;

        Message(String code, Level level, String pattern) {
            this.code = code;
            this.level = level;
            this.pattern = pattern;
        }
    }

    /**
     * Gives each id field of the catalogue its id and registers its level and text. Never
     * throws: a field that cannot be read is skipped.
     */
    public static void init(Class<?> catalogue) {
        String moduleName = catalogue.getSimpleName();
        try {
            moduleName = String.valueOf(catalogue.getField("moduleName").get(null));
        } catch (Exception ignored) {
        }
        for (Field field : catalogue.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (field.getType() != int.class || !Modifier.isStatic(mod) || Modifier.isFinal(mod)
                    || !ID_FIELD.matcher(field.getName()).matches()) {
                continue;
            }
            try {
                String name = field.getName();
                Level level = (Level) catalogue.getField(name + "_LEVEL").get(null);
                String pattern = (String) catalogue.getField(name + "_MSG").get(null);
                int id = nextId.getAndIncrement();
                String number = name.startsWith("_") ? name.substring(1) : name;
                messages.put(id, new Message(moduleName + ":" + number, level, pattern));
                field.setInt(null, id);
            } catch (Exception ignored) {
            }
        }
    }

    /** The printed form of an id, <code>&lt;moduleName&gt;:&lt;N&gt;</code>. */
    public static String getMessageCode(int id) {
        Message message = messages.get(id);
        return message == null ? "UNKNOWN:" + id : message.code;
    }

    public static Level getLevel(int id) {
        Message message = messages.get(id);
        return message == null ? Level.INFO : message.level;
    }

    /** The message text of the id with its arguments filled in. */
    public static String getLocalizedString(int id, Object... args) {
        Message message = messages.get(id);
        if (message == null) {
            StringBuilder text = new StringBuilder("unknown message id ").append(id);
            if (args != null && args.length > 0) {
                text.append(' ').append(java.util.Arrays.toString(args));
            }
            return text.toString();
        }
        if (args == null || args.length == 0) {
            return message.pattern;
        }
        try {
            return MessageFormat.format(message.pattern, args);
        } catch (IllegalArgumentException e) {
            return message.pattern + ' ' + java.util.Arrays.toString(args);
        }
    }

    /** The message text of the id, led by its code, as error messages show it. */
    public static String getErrorStringMessage(int id, Object... args) {
        return "[" + getMessageCode(id) + "] " + getLocalizedString(id, args);
    }
}
