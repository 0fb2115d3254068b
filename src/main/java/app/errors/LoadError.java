/*
 * Defines an unchecked Error subtype with no message, cause or fields.
 */
package app.errors;

@SuppressWarnings("serial")
public class LoadError extends Error {
}
