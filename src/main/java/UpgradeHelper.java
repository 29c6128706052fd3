/**
 * The helper class an upgrade package may carry at its root, named after the package; it drives
 * EgVmAgentPackageInstaller's install.
 */
public interface UpgradeHelper {

	public void preInstallProcessing();

	/**
	 * Runs before the named file is replaced; filePostProcessing runs after it is in place.
	 */
	public void filePreProcessing(String fileName);

	public void filePostProcessing(String fileName);

	public void postInstallProcessing();
}
