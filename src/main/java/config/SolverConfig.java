/*
 * Solver section with a temporary directory and a solver path, both replaceable strings without a
 * write-once check.
 */
package config;

public class SolverConfig extends ConfigElement {

	private String tmp;
	private String solverPath;

	public void setTmp(String tmpDirectory) {
		tmp = tmpDirectory;
	}

	public String getTmp() {
		return tmp;
	}

	public void setSolverPath(String path) {
		solverPath = path;
	}

	public String getSolverPath() {
		return solverPath;
	}

}
