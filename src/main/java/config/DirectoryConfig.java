/*
 * Adds nothing to ConfigElement; EngineConfig holds one as its directory section.
 */
package config;

public class DirectoryConfig extends ConfigElement {

}
