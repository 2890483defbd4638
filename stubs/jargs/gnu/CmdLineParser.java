package jargs.gnu;

import java.util.Hashtable;

/**
 * Stand-in for the jargs command-line parser, which Maven Central does not serve. It holds only
 * what UpdateScanner calls: boolean and string options, each with a short and a long form. A
 * string option takes its value as -s S1, --scanner S1 or --scanner=S1.
 */
public class CmdLineParser {

    /**
     * One option; a string option wants a value.
     */
    public static class Option {

        private final boolean wantsValue;

        private Option(boolean wantsValue) {
            this.wantsValue = wantsValue;
        }
    }

    /**
     * Thrown by parse for an unknown option or a string option with no value.
     */
    public static class OptionException extends Exception {

        public OptionException(String message) {
            super(message);
        }
    }

    private Hashtable options = new Hashtable();
    private Hashtable values = new Hashtable();

    public Option addBooleanOption(char shortForm, String longForm) {
        return addOption(new Option(false), shortForm, longForm);
    }

    public Option addStringOption(char shortForm, String longForm) {
        return addOption(new Option(true), shortForm, longForm);
    }

    private Option addOption(Option option, char shortForm, String longForm) {
        options.put("-" + shortForm, option);
        options.put("--" + longForm, option);
        return option;
    }

    public void parse(String[] args) throws OptionException {
        values.clear();
        for (int i = 0; i < args.length; i++) {
            String name = args[i];
            String value = null;
            int equals = name.indexOf('=');
            if (name.startsWith("--") && equals > 0) {
                value = name.substring(equals + 1);
                name = name.substring(0, equals);
            }
            Option option = (Option) options.get(name);
            if (option == null) {
                throw new OptionException("Unknown option '" + name + "'");
            }
            if (!option.wantsValue) {
                values.put(option, Boolean.TRUE);
            } else if (value != null) {
                values.put(option, value);
            } else if (i + 1 < args.length) {
                values.put(option, args[++i]);
            } else {
                throw new OptionException("Option '" + name + "' needs a value");
            }
        }
    }

    /**
     * @return Boolean.TRUE or the string given, or null when the option was not given
     */
    public Object getOptionValue(Option option) {
        return values.get(option);
    }
}
