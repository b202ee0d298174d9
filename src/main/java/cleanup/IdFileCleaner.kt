/*
 * Holds the folder paths to clean; any entry may be null.
 */
package cleanup

class IdFileCleaner(val directories: List<String?>)
