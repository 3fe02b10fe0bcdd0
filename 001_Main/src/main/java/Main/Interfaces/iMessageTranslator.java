package Main.Interfaces;

/**
 * Maps an error message to its localized text.
 */
public interface iMessageTranslator {

	/**
	 * Translate error message to native converted text
	 * @param Message error text
	 * @return native converted text
	 */
	public abstract String translate(String Message);
}
