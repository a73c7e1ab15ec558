/*
 * Central controller, created once, that builds the configuration model, project model, address
 * tree and view manager and registers named parameter listeners and action handlers on the
 * configuration model. It drives start-up (licence check, then main window), opening and saving
 * projects, importing addresses, HTTP calls to a device, and linking addresses to datapoints. A
 * nesting counter marks when a refresh or project load is running, so listeners can tell user
 * edits from model updates.
 */
package app.config;

import app.expression.AddressTree;
import app.export.ProjectVersionException;
import app.export.ProjectXmlReader;
import app.gui.DefaultDialogOwner;
import app.gui.Dialogs;
import app.gui.MainWindow;
import app.http.DeviceInfo;
import app.http.DeviceInfoFetcher;
import app.http.HttpErrorException;
import app.http.InstallLoginClient;
import app.http.PhysicalAddressClient;
import app.http.ProjectUploader;
import app.i18n.Messages;
import logging.Log;
import app.model.ActionHandler;
import app.model.ConfigModel;
import app.model.ParameterListener;
import app.project.AddressNode;
import app.project.ConfigNode;
import app.project.DataSize;
import app.project.DatapointNode;
import app.project.ProjectModel;
import app.project.ViewManager;
import app.resources.ResourceLoader;
import app.task.ProgressListener;
import app.ui.ErrorDialog;
import app.ui.LicenseDialog;
import com.jalrerio.knxview.config.LicenseValidator;
import com.jalrerio.knxview.config.model.params.Parameter;
import com.jalrerio.knxview.config.util.BinUtils;
import com.jalrerio.knxview.config.util.ImageEntry;
import com.jalrerio.knxview.config.util.ImageChooser;

import java.awt.KeyboardFocusManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ProjectController {
    private static ProjectController instance;

    MainWindow mainWindow;
    ConfigModel configModel;
    /**
     * Nesting depth of refresh and load work; isUpdating reports depth above zero. openProject
     * raises it and then calls refreshAll, which raises it again, so it reads 2 inside that
     * refresh.
     */
    private int updateDepth;

    ProjectModel projectModel;
    private AddressTree addressTree;
    ViewManager viewManager;

    /**
     * Field initializers, including the listener fields declared further down, all run before the
     * constructor body, so every listener exists when it is registered.
     */
    private ParameterListener platformListener = new PlatformChangeListener(this);

    /**
     * Raised and lowered in pairs by PlatformChangeListener around a platform change.
     */
    int suppressCount = 0;

    /**
     * The instance is created on the first call and returned on all later calls.
     */
    public static ProjectController getInstance() {
        if (instance == null)
            instance = new ProjectController();
        return instance;
    }

    private ProjectController() {
        // The configuration model is built first because the project model and address tree both
        // take it.
        configModel = new ConfigModel("model.xml");

        projectModel = new ProjectModel(this, configModel);
        addressTree = new AddressTree(configModel);
        viewManager = new ViewManager();

        // Each listener is registered under a name; parameters refer to that name to trigger it
        // when their value changes.
        configModel.addListener("updateComponents", componentsListener);
        configModel.addListener("updateType", typeListener);
        configModel.addListener("updateName", nameListener);
        configModel.addListener("changeEditors", editorsListener);
        configModel.addListener("changeScenesModel", scenesModelListener);
        configModel.addListener("changeSceneEditors", sceneEditorsListener);
        configModel.addListener("updateMapImage", mapImageListener);
        configModel.addListener("updatePlatform", platformListener);
        configModel.addListener("updateDisplay", displayListener);
        configModel.addListener("testEmail", emailTestListener);
        configModel.addListener("changeDoorPhoneType", doorPhoneListener);
        configModel.addListener("updateRoomThermostats", thermostatsListener);
        configModel.addListener("updateInputs", inputsListener);
        configModel.addActionHandler("removeCurrentMap", removeCurrentMapHandler);
        configModel.addActionHandler("removeMaps", removeMapsHandler);
    }

    public final void start() {
        // Without an existing configuration file, dialogs get a default owner before any window
        // exists.
        if (!AppConfig.configFileExists())
            MainWindow.setDefaultOwner(new DefaultDialogOwner());

        ResourceLoader.load();

        LicenseValidator l = new LicenseValidator("knxview-config-0");
        String activationKey = AppConfig.getProperty("app.activationKey");

        // The stored key is checked first. If it is invalid, the loop shows the licence dialog
        // until a key validates or the user cancels; an invalid entry shows an error and the
        // dialog returns on the next pass.
        boolean valid = l.isValid(activationKey);
        if (!valid) {
            do {
                // Only reached with a valid key on a pass after the dialog, so only a key the user
                // entered is written back to the configuration.
                if (l.isValid(activationKey)) {
                    AppConfig.setProperty("app.activationKey", activationKey);
                    valid = true;
                    break;
                } else {
                    LicenseDialog dialog = new LicenseDialog(new DefaultDialogOwner(), l.getSystemId());
                    dialog.showModal();

                    if (dialog.isCancelled()) {
                        valid = false;
                        break;
                    } else {
                        activationKey = dialog.getActivationKey();

                        if (!l.isValid(activationKey)) {
                            ErrorDialog errorDialog = new ErrorDialog(null, Messages.get("dialog.error"), Messages.get("license.errorMsg"), 5);
                            errorDialog.showModal();
                        }
                    }
                }
            } while (true);
        }

        // Cancelling the licence dialog ends the application here, before any main window is
        // created.
        if (!valid)
            System.exit(0);

        // The main window is created only once, so a later call to start reuses it.
        if (mainWindow == null)
            mainWindow = new MainWindow(this);

        refreshAll();
    }

    public final void showMainWindow() {
        if (mainWindow != null) {
            mainWindow.setVisible(true);
            KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
        }
    }

    public final void refreshAll() {
        // Raising the depth around the refresh lets listeners such as the platform listener skip
        // their confirmation dialogs.
        updateDepth++;
        viewManager.refresh();
        addressTree.build();
        projectModel.initialize();
        mainWindow.refresh();
        updateDepth--;
    }

    public final boolean isUpdating() {
        return updateDepth > 0;
    }

    public final MainWindow getMainWindow() {
        return mainWindow;
    }

    public static int getConfigSize() {
        return ConfigWriter.measureConfig();
    }

    public final boolean openProject(File file) {
        File tmpfile = null;
        ZipFile zipFile = null;

        try {
            // The depth is raised before refreshAll, so both the reset and the whole read count as
            // an update and no listener prompts the user.
            updateDepth++;
            refreshAll();

            // The decoded copy is also marked for deletion at exit, in case the delete in the
            // finally block does not remove it.
            File decoded = File.createTempFile("~tmp", ".tmp");
            decoded.deleteOnExit();

            // The project file is decoded with a fixed key into the temporary file, which is then
            // opened as a zip archive.
            byte[] key = "knxview config".getBytes("ISO-8859-1");
            BinUtils.decodeFile(file, new FileOutputStream(decoded), key);
            tmpfile = decoded;

            // open the temporary config file and read contents
            boolean isUtf = true;
            zipFile = new ZipFile(tmpfile);
            ZipEntry entry = zipFile.getEntry("etc/knxview/config/addresses.utf8");
            // Projects without the UTF-8 address entry fall back to "addresses.data" read as
            // non-UTF. If neither entry exists, getInputStream fails on the null entry and the
            // open is reported as invalid.
            if (entry == null) {
                entry = zipFile.getEntry("etc/knxview/config/addresses.data");
                isUtf = false;
            }

            ConfigWriter.loadAddresses(zipFile.getInputStream(entry), isUtf);

            entry = zipFile.getEntry("etc/knxview/config/config.xml");
            // The XML configuration is optional; without it only the addresses are loaded.
            if (entry != null) {
                ProjectXmlReader reader = new ProjectXmlReader(this);
                reader.read(zipFile.getInputStream(entry), projectModel.getRoot());

                // The reader maps each referenced image file name to its parameter; every image
                // found in the archive is loaded and set as that parameter's value under its file
                // name.
                for (Map.Entry<String, Parameter> mapEntry : reader.getParameters().entrySet()) {
                    String filename = mapEntry.getKey();
                    entry = zipFile.getEntry("etc/knxview/config/" + filename);
                    if (entry != null) {
                        ImageEntry imageEntry = ImageChooser.loadImage(mainWindow, zipFile.getInputStream(entry));
                        imageEntry.setName(filename);
                        mapEntry.getValue().setValue(imageEntry);
                    }
                }
            }
        } catch (ProjectVersionException ex) {
            // A missing version in the exception is reported as a bad version, and any present
            // version as one from a later release.
            if (ex.getVersion() == null)
                Dialogs.showError(mainWindow, Messages.get("project.open.badVersion"));
            else
                Dialogs.showError(mainWindow, Messages.get("project.open.laterVersion"));
            return false;
        } catch (Exception ex) {
            Log.logThrowable(ex);
            Dialogs.showError(mainWindow, Messages.get("project.open.invalid"));
            return false;
        } finally {
            // Closed before the delete, which a still open file can fail on some systems.
            if (zipFile != null)
                try { zipFile.close(); } catch (IOException ex) {}
            if (tmpfile != null)
                tmpfile.delete();
            // The depth is lowered in the finally block, so it returns to its earlier value on
            // success and on every failure.
            updateDepth--;
        }

        return true;
    }

    public final boolean saveProject(File file) {
        try {
            // The same writer also feeds uploadProject, so a saved file and an upload hold the
            // same content.
            ConfigWriter.writeConfig(new FileOutputStream(file));
            Dialogs.showInfo(mainWindow, Messages.get("project.save.success"));
            return true;
        } catch (Exception ex) {
            Log.logThrowable(ex);
            Dialogs.showError(mainWindow, Messages.get("project.save.failure"));
            return false;
        }
    }

    public final void importAddresses(File file, boolean clearExisting) {
        try {
            // With clearExisting set, the existing addresses are dropped first; otherwise the
            // imported ones are added to them.
            if (clearExisting)
                addressTree.clearChildren();

            // Imported address files are always read with isUtf=false, the same as addresses.data
            // inside a project.
            ConfigWriter.loadAddresses(new FileInputStream(file), false);
        } catch (Exception ex) {
            Log.logThrowable(ex);
            Dialogs.showError(mainWindow, Messages.get("address.import.invalid"));
        }
    }

    /**
     * Returns the uploader's result, or -1 when building or sending the configuration throws.
     */
    public static int uploadProject(String url, String username, String password, ProgressListener listener) {
        int result = -1;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The whole configuration is built in memory and sent under the name "project.zip".
            ConfigWriter.writeConfig(stream);

            ProjectUploader uploader = new ProjectUploader(url);
            uploader.setCredentials(username, password);
            uploader.setProgressListener(listener);
            result = uploader.uploadBytes("project.zip", stream.toByteArray());
        } catch (Exception ex) {
            Log.logThrowable(ex);
        }
        return result;
    }

    /**
     * Same result rules as uploadProject, but sends an existing file unchanged.
     */
    public static int uploadProjectFile(String url, String username, String password, File file, ProgressListener listener) {
        int result = -1;
        try {
            ProjectUploader uploader = new ProjectUploader(url);
            uploader.setCredentials(username, password);
            uploader.setProgressListener(listener);
            result = uploader.uploadFile(file);
        } catch (Exception ex) {
            Log.logThrowable(ex);
        }
        return result;
    }

    /**
     * A non-200 status is thrown with its code. An HttpErrorException passes through unchanged,
     * and any other exception is logged and turned into an HttpErrorException with code -1.
     */
    public static DeviceInfo fetchDeviceInfo(String url, String username, String password) throws HttpErrorException {
        try {
            DeviceInfoFetcher fetcher = new DeviceInfoFetcher(url);
            fetcher.setCredentials(username, password);

            int result = fetcher.getStatusCode();
            if (result != HttpURLConnection.HTTP_OK)
                throw new HttpErrorException(result);
            return fetcher.getDeviceInfo();
        } catch (HttpErrorException ex) {
            throw ex;
        } catch (Exception ex) {
            Log.logThrowable(ex);
            throw new HttpErrorException(-1);
        }
    }

    /**
     * Returns null on a failed request or a non-200 status. With status 200 and no address it
     * returns "", so callers can tell success from failure.
     */
    public final String readPhysicalAddress(String url, String username, String password) {
        String result = null;
        try {
            PhysicalAddressClient client = new PhysicalAddressClient(url);
            client.setCredentials(username, password);

            int code = client.getStatusCode();
            if (code == HttpURLConnection.HTTP_OK) {
                result = client.getAddress();
                if (result == null)
                    result = "";
            } else {
                // A non-200 status is shown to the user in the main window.
                mainWindow.showStatus("physicalAddress", code);
            }
        } catch (Exception ex) {
            Log.logThrowable(ex);
        }
        return result;
    }

    public final void writePhysicalAddress(String url, String username, String password, String address) {
        try {
            PhysicalAddressClient client = new PhysicalAddressClient(url);
            client.setCredentials(username, password);

            int code = client.writeAddress(address);
            // The status is shown for any code the write returns, success included.
            mainWindow.showStatus("physicalAddress", code);
        } catch (Exception ex) {
            Log.logThrowable(ex);
        }
    }

    public final void writeInstallLogin(String url, String username, String password, String login, String loginPassword) {
        try {
            InstallLoginClient client = new InstallLoginClient(url);
            client.setCredentials(username, password);

            int code = client.writeLogin(login, loginPassword);
            mainWindow.showStatus("installLogin", code);
        } catch (Exception ex) {
            Log.logThrowable(ex);
        }
    }

    /**
     * Returns the address tree.
     *
     * @return
     *      The tree.
     */
    public final AddressTree getAddressTree() {
        return addressTree;
    }

    public final ProjectModel getProjectModel() {
        return projectModel;
    }

    public final ViewManager getViewManager() {
        return viewManager;
    }

    /**
     * New nodes, such as the replacement built after a type change, are passed to the main window
     * to be shown.
     */
    public final void addNode(ConfigNode node) {
        mainWindow.nodeAdded(node);
    }

    /* Meta actions */
    private ParameterListener componentsListener = new ComponentTypeListener(this);

    private ParameterListener typeListener = new NodeTypeListener(this);

    private ParameterListener nameListener = new NodeNameListener(this);

    private ParameterListener editorsListener = new TelegramEditorListener(this);

    private ParameterListener sceneEditorsListener = new EditorTypeListener(this);

    private ParameterListener scenesModelListener = new ScenesEditableListener(this);

    private ParameterListener mapImageListener = new ImageValueAction(this);

    private ParameterListener displayListener = new ApplyPlatformAction(this);

    private ParameterListener emailTestListener = new TestEmailAction(this);

    private ParameterListener doorPhoneListener = new DoorPhoneTypeAction(this);

    private ParameterListener thermostatsListener = new ThermostatCountListener(this);

    /**
     * The listener fields above are registered in the constructor under names such as
     * "updateInputs"; several of them keep this controller to reach its models.
     */
    private ParameterListener inputsListener = new InputChannelListener(this);

    /**
     * A null address node does nothing. A link that already exists gets an info message. An
     * address with no size, or one whose size equals the datapoint's, is linked; any other pair
     * gets a size-mismatch error.
     */
    public final void linkItems(AddressNode addressNode, DatapointNode dpNode) {
        if (addressNode != null) {
            DataSize addressSize = addressNode.getDataSize();
            if (dpNode.hasChild(addressNode))
                Dialogs.showInfo(mainWindow, Messages.get("link.alreadyLinked"));
            else if (addressSize == null || addressSize.equals(dpNode.getSize())) {
                // The link is recorded on both sides, and both displays are refreshed so each
                // shows the other.
                dpNode.addChild(addressNode);
                addressNode.addDatapoint(dpNode);

                addressNode.refreshDisplay();
                dpNode.refreshDisplay();
            } else {
                Dialogs.showError(mainWindow, Messages.get("link.sizeMismatch"));
            }
        }
    }

    /* Remove maps */
    private ActionHandler removeMapsHandler = new ExcludedNodeFilter(this);

    private ActionHandler removeCurrentMapHandler = new ConfigWriter(this);

    /**
     * Maps each layout id to the number of child nodes that layout needs; ComponentTypeListener
     * casts the boxed values back to Integer. For example "2x3_5" gives 5, "2x4" gives 8, and
     * "undefined" gives 0, which removes every child.
     */
    static final Map layoutSizes;
    static {
        layoutSizes = new HashMap();
        layoutSizes.put("undefined", 0);
        layoutSizes.put("1x1", 1);
        layoutSizes.put("1x2", 2);
        layoutSizes.put("1x3", 3);
        layoutSizes.put("1x4", 4);
        layoutSizes.put("2x1", 2);
        layoutSizes.put("2x2", 4);
        layoutSizes.put("2x3_5", 5);
        layoutSizes.put("2x3", 6);
        layoutSizes.put("2x4_7", 7);
        layoutSizes.put("2x4", 8);
    }
}
