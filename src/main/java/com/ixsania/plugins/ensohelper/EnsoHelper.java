package com.ixsania.plugins.ensohelper;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that maps JavaScript actions onto files kept under <filesDir>/ic-projects. Each
 * project is a folder named by its ID that holds modules, instances and generics subfolders and a
 * project.dat file. Every action answers with a JSON object of code and value, built by
 * EnsoHelperResponse.
 */
public class EnsoHelper extends CordovaPlugin
{
	public static String PLATFORM_ANDROID = "android";
	public static String PLATFORM_IOS = "ios";
	public static String PLATFORM_WINDOWSPHONE = "windows phone";

	/**
	 * Always "android" here; the other platform names are only declared as constants.
	 */
	private static String platform = PLATFORM_ANDROID;
	/**
	 * SDK level as text, read once at class load. For example, 23 becomes "23", so getPlatform
	 * sends it as a JSON string, not a number.
	 */
	private static String version = Build.VERSION.SDK_INT + "";

	/**
	 * Bookkeeping of the Context passed from Cordova
	 */
	protected Context ensoHelperContext = null;

	/**
	 * local filesystem path to instances, modules and generic files
	 */
	private String projectsBasePath = null;

	/**
	 * assorted directory names
	 */
	private String modulesDirName = "modules";
	/**
	 * These names define the on-disk layout <base>/<projectID>/<dirName>/<folderID>/...
	 * createProject, updateFolder and the path lookups all build paths from these same fields.
	 * Renaming one makes that folder of existing projects unreachable.
	 */
	private String instancesDirName = "instances";
	private String genericsDirName = "generics";
	/**
	 * Sits directly in the project folder, beside the three subfolders. createProject does not
	 * write it, so getProjectData fails until writeProjectData has run once for that project.
	 */
	private String projectDataFileName = "project.dat";

	/**
	 * warning messages to return to the app
	 */
	private String warningMessages = "";

	/**
	 * Sets the context of the Command. This can then be used to do things like
	 * get file paths associated with the Activity.
	 *
	 * @param cordova
	 *            The context of the main Activity.
	 * @param webView
	 *            The CordovaWebView Cordova is running in.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		// Paths are prepared only here. If preparation fails, projectsBasePath stays null and
		// every file action answers "no paths to work with" for the life of this plugin instance.
		ensoHelperContext = this.cordova.getActivity().getApplicationContext();
		// prepare local paths so they can be used later on
		prepareLocalPaths();
	}

	/**
	 * Executes the request.
	 *
	 * @param action
	 *            The action to execute.
	 * @param args
	 *            JSONArray of arguments for the plugin.
	 * @param callbackContext
	 *            The callback id used when calling back into JavaScript.
	 * @return True if the action succeeded, false if not.
	 * @throws JSONException
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		// Becomes true only after a success callback was sent. On every error path
		// callbackContext.error has already been called before false is returned.
		boolean result = false;

		EnsoHelperResponse response = null;

		// will return platform name
		if ("getPlatform".equals(action)) {
			// Plain ifs instead of else-if are fine because the action names are distinct, so at
			// most one branch sets response.
			response = getPlatform();
		}

		// will create a project folder
		if ("createProject".equals(action)) {
			response = createProject(args);
		}

		// will erase a project folder and all of its contents
		if ("removeProject".equals(action)) {
			response = removeProject(args);
		}

		// will write the projectData file for a particular project
		if ("writeProjectData".equals(action)) {
			response = writeProjectData(args);
		}

		// will return the contents of the projectData file for a particular
		// project
		if ("getProjectData".equals(action)) {
			response = getProjectData(args);
		}

		// will apply changes to modules
		if ("updateModule".equals(action)) {
			// The three update actions share one routine and differ only in which project
			// subfolder they target.
			response = updateFolder(modulesDirName, args);
		}

		// will apply changes to generic files
		if ("updateGenerics".equals(action)) {
			response = updateFolder(genericsDirName, args);
		}

		// will apply changes to instances
		if ("updateInstance".equals(action)) {
			response = updateFolder(instancesDirName, args);
		}

		// dumps the private folder for debugging
		if ("debugPrivateFolder".equals(action)) {
			response = debugPrivateFolder(args);
		}

		// returns the module path
		if ("getModulePath".equals(action)) {
			response = getFolderPath(modulesDirName, args);
		}

		// returns the instance path
		if ("getInstancePath".equals(action)) {
			response = getFolderPath(instancesDirName, args);
		}

		// wraps the instance file contents
		if ("getFromInstance".equals(action)) {
			response = getFromFolder(instancesDirName, args);
		}

		// wraps the generic file contents
		if ("getFromGenerics".equals(action)) {
			response = getFromFolder(genericsDirName, args);
		}

		// wraps the instance folder remove
		if ("removeInstance".equals(action)) {
			response = removeFromFolder(instancesDirName, args);
		}

		// wraps the module folder remove
		if ("removeModule".equals(action)) {
			response = removeFromFolder(modulesDirName, args);
		}

		// will exit the app
		if ("closeApp".equals(action)) {
			response = closeApp();
		}

		// perform response
		if (response == null) {
			// Every handler below returns a non-null response, so null here means the action name
			// matched nothing.
			callbackContext
					.error(EnsoHelperResponse
							.makeSimpleError("action not implemented"));
		} else {
			// Both callbacks get the full {code, value} JSON text, so the JavaScript side sees the
			// same shape on success and on failure.
			if (response.getCode() == EnsoHelperResponse.ERROR) {
				callbackContext.error(response.getJSONValue());
			} else {
				callbackContext.success(response.getJSONValue());
				result = true;
			}
		}

		return result;
	}

	/**
	 * returns the platform and version
	 *
	 * @return a JSON object with the platform and version in string format
	 */
	private EnsoHelperResponse getPlatform() {
		EnsoHelperResponse response = null;
		try {
			JSONObject obj = new JSONObject();
			obj.put("platform", platform);
			// Gives, for example, {"platform":"android","version":"23"}. This whole object is then
			// passed as a string inside value.
			obj.put("version", version);
			response = new EnsoHelperResponse(EnsoHelperResponse.OK,
					obj.toString());
		} catch (Exception e) {
			response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
					"undefined error");
		}
		return response;
	}

	/**
	 * exits the application
	 *
	 * @return 200 if successful <br>
	 *         500 in case of error
	 */
	@SuppressWarnings("deprecation")
	private EnsoHelperResponse closeApp() {
		EnsoHelperResponse response = null;
		try {
			// OK is answered right after the message is posted. Only an exception from posting
			// produces an error.
			this.webView.getPluginManager().postMessage("exit", null);
			response = new EnsoHelperResponse(EnsoHelperResponse.OK, "");
		} catch (Exception e) {
			response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
					"undefined error");
		}
		return response;
	}

	/**
	 * checks for the availability of filesystem paths to work with, using the
	 * private application storage
	 *
	 * @return true if basePaths are up and ready<br>
	 *         false if paths are not found, or we are unsure (will invalidate paths in case of exception)
	 */
	private boolean prepareLocalPaths() {
		try {

			// App-private internal storage. The result is absolute, so every path built from it
			// below is absolute too, including what getFolderPath returns.
			projectsBasePath = cordova.getActivity().getApplicationContext()
					.getFilesDir().getAbsolutePath();

			// here we need to prepare a base path for the "projects"
			if (projectsBasePath != null) {

				projectsBasePath = projectsBasePath + "/ic-projects";

				File f = new File(projectsBasePath);
				if (f.isDirectory()) {
					return true;
				} else {
					if (!f.isDirectory()) {
						// mkdir creates only the last level and relies on the files directory
						// already existing. A plain file named ic-projects makes this fail and
						// leaves paths null.
						if (f.mkdir()) {
							return true;
						}
					}
				}
			}

		} catch (Exception e) {
			// null paths
		}
		// Reached on every failure, including exceptions. Null is the marker every action checks
		// before touching the disk.
		projectsBasePath = null;
		return false;
	}

	/**
	 * reads the contents of a file from an instance or generics folder
	 *
	 * @param folderType
	 *            can be one of instancesDirName or genericsDirName
	 * @param args
	 *            JSONArray with arguments: <br>
	 *            projectID (string): project's hash <br>
	 *            folderID (string): folder's hash <br>
	 *            path (string): path to the file to be wrapped in
	 *            relation to the instance's path <br>
	 *
	 * @return (JSON object): <br>
	 *         code (int): HTTP style error code <br>
	 *         value (string): returns encoded file contents or error messages
	 */
	private EnsoHelperResponse getFromFolder(String folderType, JSONArray args) {
		EnsoHelperResponse response = null;

		try {

			// prepare variables
			String projectID;
			String folderID;
			String containerKey;
			String containerRelativePath;
			String containerPath;
			File container;
			FileInputStream fis;

			// general checks
			if (projectsBasePath == null) {
				// can't do this without paths
				response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
						"no paths to work with");
			} else {

				// Exactly three arguments are required; any other count is refused before any
				// argument is read.
				if ((args == null) || (args.length() != 3)) {
					// incorrect arg count
					response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
							"invalid arguments count");
				} else {

					// get the arguments
					projectID = args.getString(0);
					folderID = args.getString(1);
					containerKey = args.getString(2);

					// check if the path is safe
					containerRelativePath = projectID + "/" + folderType + "/"
							+ folderID + "/" + containerKey;

					// Checked on the joined relative path rather than on each part, so the two IDs
					// and the key are judged together.
					if (!EnsoHelperUtils.isSafePath(containerRelativePath)) {
						// unsafe request
						response = new EnsoHelperResponse(
								EnsoHelperResponse.ERROR,
								"path is not safe to use ("
										+ containerRelativePath + ")");
					} else {

						// For example, projectID "p1", folderID "f1" and key "img/a.png" with the
						// instances type give <base>/p1/instances/f1/img/a.png.
						containerPath = projectsBasePath + "/"
								+ containerRelativePath;
						container = new File(containerPath);
						// Only a regular file is accepted. A directory at that path gets the same
						// error as a missing file.
						if ((!container.exists()) || (!container.isFile())) {
							// container file not found
							response = new EnsoHelperResponse(
									EnsoHelperResponse.ERROR,
									"project folder is fobar");
						} else {
							// obtain contents
							fis = new FileInputStream(container);
							byte[] data = new byte[(int) container.length()];
							try {
								fis.read(data);
							} finally {
								fis.close();
							}

							// The value is the networkEncode form of the bytes, not the raw file
							// text.
							response = new EnsoHelperResponse(
									EnsoHelperResponse.OK,
									EnsoShared.networkEncode(data));
						}

					}
				}
			}

		} catch (Exception e) {
			response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
					"Undefined error: " + e);
		}

		return response;
	}

	/**
	 * returns the executable path to an instance or module
	 *
	 * @param folderType
	 *            can be one of modulesDirName or instancesDirName as
	 *            appropriate for the operation
	 * @param args
	 *            JSONArray with arguments: <br>
	 *            projectID (string): project's hash <br>
	 *            folderID (string): folder's hash <br>
	 * @return (JSON object): <br>
	 *         code (int): HTTP style error code <br>
	 *         value (string): returns executable path or error message
	 */
	private EnsoHelperResponse getFolderPath(String folderType, JSONArray args) {

		EnsoHelperResponse response = null;

		try {
			if (projectsBasePath == null) {
				response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
						"no paths to work with");
			} else {

				// Any count other than two gets this message, even when a project was given.
				if ((args == null) || (args.length() != 2)) {
					response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
							"no project specified");
				} else {

					// prepare variables
					String projectID = args.getString(0);
					String folderID = args.getString(1);

					// the project's hash MUST be a safe path
					if ((!EnsoHelperUtils.isSafePath(projectID))
							|| (!EnsoHelperUtils.isSafePath(folderID))) {
						response = new EnsoHelperResponse(
								EnsoHelperResponse.ERROR, "unsafe id");
					} else {

						if (projectExists(projectID) == EnsoHelperUtils.ENSO_FALSE) {
							response = new EnsoHelperResponse(
									EnsoHelperResponse.ERROR,
									"project folder not found");
						} else {

							String folderPath = projectsBasePath + "/"
									+ projectID + "/" + folderType + "/"
									+ folderID;

							// A regular file at this path counts as missing, since folderExists
							// requires a directory.
							if (folderExists(folderPath) != EnsoHelperUtils.ENSO_TRUE) {
								// folder does not exist
								response = new EnsoHelperResponse(
										EnsoHelperResponse.ERROR,
										"folder not found");
							} else {
								// folder path is ok
								response = new EnsoHelperResponse(
										EnsoHelperResponse.OK, folderPath);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
					"Undefined error: " + e);
		}

		return response;
	}

	/**
	 * navigates and dumps the private-accessible folders of the app for
	 * debugging
	 *
	 * @param args
	 *            JSONArray object
	 * @return (JSON object): <br>
	 *         code (int): HTTP style error code <br>
	 *         value (string): returns pretty-printed JSON data
	 */
	private EnsoHelperResponse debugPrivateFolder(JSONArray args) {

		EnsoHelperResponse response = null;

		if (projectsBasePath == null) {
			response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
					"no paths to work with");
		} else {
			boolean readContents = false;
			// The flag is read only when exactly one argument is given. A missing or non-boolean
			// argument leaves it false.
			if ((args != null) && (args.length() == 1)) {
				try {
					readContents = args.getBoolean(0);
				} catch (Exception e) {
					// defaults to false
				}
			}

			// Describes the whole ic-projects tree, every project included.
			File rootFolder = new File(projectsBasePath);
			String folderDescription = EnsoHelperUtils.describeFolder(
					rootFolder, readContents);

			response = new EnsoHelperResponse(EnsoHelperResponse.OK,
					folderDescription);
		}

		return response;
	}

	/**
	 * applies an update (deletions and creations) to a folder
	 *
	 * @param baseDirName
	 *            can be one of modulesDirName, instancesDirName, or
	 *            genericsDirName
	 * @param args
	 *            JSONArray with arguments: <br>
	 *            projectID (string): project's hash <br>
	 *            folderID (string): folder's hash <br>
	 *            folderUpdateData (string): stringified JSON array with the following fields: <br>
	 *            type (string): type for the item to process (can be "dir" or "file") <br>
	 *            delete (int): ENSO_TRUE to remove the resource, ENSO_FALSE to create it (defaults to ENSO_FALSE)<br>
	 * 			  path (string): path for the resource to be created<br>
	 *            content (string): optional, encoded data to create the item <br>
	 * @return (JSON object): <br>
	 *         code (int): HTTP style error code <br>
	 *         value (string): returns warning messages or error messages
	 */
	private EnsoHelperResponse updateFolder(String baseDirName, JSONArray args) {
		EnsoHelperResponse response = null;

		// round up arguments
		try {
			String projectID;
			String folderID;
			String folderUpdateDataJSON;

			if (projectsBasePath == null) {
				// can't do anything without paths
				response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
						"no paths to work with");
			} else {
				if (baseDirName == null) {
					// incorrect operation type
					response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
							"invalid update type");
				} else {

					// process application-provided arguments
					if ((args == null) || (args.length() != 3)) {
						// incorrect arg count
						response = new EnsoHelperResponse(
								EnsoHelperResponse.ERROR,
								"incorrect arguments count");
					} else {

						// prepare variables
						projectID = args.getString(0);
						folderID = args.getString(1);
						folderUpdateDataJSON = args.getString(2);

						// the project's hash MUST be a safe path
						if ((!EnsoHelperUtils.isSafePath(projectID))
								|| (!EnsoHelperUtils.isSafePath(folderID))) {
							response = new EnsoHelperResponse(
									EnsoHelperResponse.ERROR, "unsafe ID");
						} else {

							if (projectExists(projectID) == EnsoHelperUtils.ENSO_FALSE) {
								response = new EnsoHelperResponse(
										EnsoHelperResponse.ERROR,
										"project folder not found");
							} else {
								File baseFolder = new File(projectsBasePath
										+ "/" + projectID + "/" + baseDirName
										+ "/" + folderID);
								// mkdir creates only the folderID level, so the project folder and
								// its type subfolder must already exist, as createProject leaves
								// them. An existing folder is reused as is.
								if ((!baseFolder.exists())
										&& (!baseFolder.mkdir())) {
									response = new EnsoHelperResponse(
											EnsoHelperResponse.ERROR,
											"base folder for project can't be created");
								} else {

									// Reset per update because the four passes below all append to
									// this field. Their combined warnings become the value of the
									// OK response.
									warningMessages = "";
									// The pass order matters. Deletions run before creations, so
									// if one item removes a path and another recreates it, the new
									// version remains. Files are deleted before directories, so a
									// file inside a directory removed by the same update is still
									// found rather than reported missing. Directories are created
									// before files. Each pass stops at its first error, and
									// changes from earlier passes stay on disk.
									String ret = null;
									
									// at this point, everything seems to be good;
									// proceed to folder update
									JSONArray folderUpdateData = new JSONArray(folderUpdateDataJSON);

									// pass 1: nuke files
									ret = phasedProcessFolderUpdate(
											baseFolder,
											folderUpdateData,
											"file",
											EnsoHelperUtils.ENSO_TRUE);
									if (ret != null) {
										response = new EnsoHelperResponse(
												EnsoHelperResponse.ERROR, ret);
									} else {

										// pass 2: nuke folders
										ret = phasedProcessFolderUpdate(
												baseFolder,
												folderUpdateData,
												"dir",
												EnsoHelperUtils.ENSO_TRUE);
										if (ret != null) {
											response = new EnsoHelperResponse(
													EnsoHelperResponse.ERROR,
													ret);
										} else {

											// pass 3: create folders
											ret = phasedProcessFolderUpdate(
													baseFolder,
													folderUpdateData,
													"dir",
													EnsoHelperUtils.ENSO_FALSE);
											if (ret != null) {
												response = new EnsoHelperResponse(
														EnsoHelperResponse.ERROR,
														ret);
											} else {

												// pass 4: create files
												ret = phasedProcessFolderUpdate(
														baseFolder,
														folderUpdateData,
														"file",
														EnsoHelperUtils.ENSO_FALSE);
												if (ret != null) {
													response = new EnsoHelperResponse(
															EnsoHelperResponse.ERROR,
															ret);
												} else {
													response = new EnsoHelperResponse(
															EnsoHelperResponse.OK,
															warningMessages);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
					"Undefined error: " + e);
		}

		return response;
	}

	/**
	 * step of the update process (will either create or destroy folders/files according to "selType")
	 *
	 * @param updateFolder
	 *            parent for all created resources
	 * @param folderUpdateData
	 *            resource descriptions
	 * @param selType
	 *            selection type (dir, file)
	 * @param selDelete
	 *            ENSO_FALSE to create the resources, ENSO_TRUE to destroy them
	 * @return null (no text) if OK, error message if, well, there was an error
	 */
	private String phasedProcessFolderUpdate(File updateFolder,
			JSONArray folderUpdateData, String selType, int selDelete) {
		
		String decodedFilePath;
		
		// per item to process
		for (int i = 0, max = folderUpdateData.length(); i < max; i++) {
			try {

				JSONObject updateItem = folderUpdateData.getJSONObject(i);
				
				// get type and path for resource
				String type = updateItem.getString("type");
				if ((!"dir".equals(type)) && (!"file".equals(type))) {
					return "Error in type value (" + type + ")";
				}
				decodedFilePath = updateItem.getString("path");
				if (!EnsoHelperUtils.isSafePath(decodedFilePath)) {
					return "path is not safe (" + decodedFilePath + ")";
				}
				
				// parse resource data
				int delete;
				try {
					// A missing or non-integer "delete" means create. Any integer other than
					// ENSO_TRUE or ENSO_FALSE matches no pass, so that item is skipped without a
					// message.
					delete = updateItem.getInt("delete");
				} catch (Exception e) {
					delete = EnsoHelperUtils.ENSO_FALSE;
				}
				String content;
				try {
					// Missing content defaults to the empty string; content is used only when
					// creating files.
					content = updateItem.getString("content");
				} catch (Exception e) {
					content = "";
				}
				
				// verify if we SHOULD process this resource
				if (selType.equals(type) && (delete == selDelete)) {
					
					// prepare the path
					File f = new File(updateFolder.getAbsolutePath() + "/" + decodedFilePath);

					if (delete == EnsoHelperUtils.ENSO_TRUE) {
						
						// must erase a resource
						if (f.exists()) {
							EnsoHelperUtils.deleteRecursive(f);
						} else {
							// Deleting something already gone is a warning, not an error, and the
							// pass continues. Warnings are separated by "; ".
							warningMessages += (warningMessages.isEmpty() ? "" : "; ")
									+ type + " " + decodedFilePath + " does not exist";
						}
					} else {
						// must create a resource
						File parent = f.getParentFile();

						// sanity checking
						if (parent == null) {
							return "Null parent for "
									+ f.getAbsolutePath() + ")";
						}
						// mkdirs also returns false when the directories already exist, so
						// exists() separates that case from a real failure. Parents are created
						// even when the update lists no dir item for them.
						if ((!parent.mkdirs()) && (!parent.exists())) {
							return "failed to create parent dirs ("
									+ parent.getAbsolutePath() + ")";
						}

						// detect type
						if ("dir".equals(type)) {
							// Same pattern as above: an already existing directory is accepted.
							if ((!f.mkdir()) && (!f.exists())) {
								return "failed to create dir ("
										+ parent.getAbsolutePath() + ")";
							}
						} else if ("file".equals(type)) {
							
							// decode content and create the file
							byte[] binaryContent = EnsoShared
									.networkDecode(content);
							// Opening by path truncates any existing file, so creating a file that
							// already exists replaces its contents.
							FileOutputStream fos = new FileOutputStream(
									f.getAbsolutePath());
							try {
								fos.write(binaryContent);
							} finally {
								fos.close();
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception, whether from reading the item, decoding content or writing, ends
				// the pass with this message. Later items are not touched.
				return "Unknown error (" + e + ")";
			}
		}

		// Null signals that every item of this pass was handled.
		return null;
	}

	/**
	 * returns the contents of the project data file as a UTF-8 string
	 *
	 * @param args
	 *            array with arguments <br>
	 *            0: project identifier (hash)
	 * @return string with file contents or textual error message
	 */
	private EnsoHelperResponse getProjectData(JSONArray args) {
		EnsoHelperResponse response = null;
		try {
			if (projectsBasePath == null) {
				// can't do this without paths
				response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
						"no paths to work with");
			} else {
				if ((args == null) || (args.length() != 1)) {
					// incorrect arg count
					response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
							"incorrect argument count");
				} else {
					String projectID = args.getString(0);
					if (!EnsoHelperUtils.isSafePath(projectID)) {
						// projectID is not a safe path
						response = new EnsoHelperResponse(
								EnsoHelperResponse.ERROR, "unsafe projectID");
					} else {
						if (projectExists(projectID) == EnsoHelperUtils.ENSO_FALSE) {
							response = new EnsoHelperResponse(
									EnsoHelperResponse.ERROR,
									"project folder not found");
						} else {
							FileInputStream fis;
							File projectDataFile = new File(projectsBasePath
									+ "/" + projectID + "/"
									+ projectDataFileName);
							// Only I/O failures map to this error, including a missing
							// project.dat. Other exceptions fall through to the outer catch.
							try {
								fis = new FileInputStream(projectDataFile);
								byte[] data = new byte[(int) projectDataFile
										.length()];
								try {
									fis.read(data);
								} finally {
									fis.close();
								}
								// Read back as UTF-8. writeProjectData writes through FileWriter,
								// which uses the platform default charset, UTF-8 on Android.
								response = new EnsoHelperResponse(
										EnsoHelperResponse.OK, new String(data,
												"UTF-8"));
							} catch (IOException e) {
								// file not found
								response = new EnsoHelperResponse(
										EnsoHelperResponse.ERROR,
										"project folder is fobar");
							}
						}
					}
				}
			}
		} catch (Exception e) {
			response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
					"Undefined error: " + e);
		}
		return response;
	}

	/**
	 * writes a JSON data file for describing a project
	 *
	 * @param args
	 *            array with arguments <br>
	 *            0: project identifier (hash) <br>
	 *            1: stringified JSON data to write into the project data file
	 * @return 200 on success
	 */
	private EnsoHelperResponse writeProjectData(JSONArray args) {
		EnsoHelperResponse response = null;

		try {

			if (projectsBasePath == null) {
				// can't do this without paths
				response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
						"no paths to work with");
			} else {
				if ((args == null) || (args.length() != 2)) {
					// incorrect arg count
					response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
							"incorrect arguments count");
				} else {
					String projectID = args.getString(0);
					String projectDataJSON = args.getString(1);
					if (!EnsoHelperUtils.isSafePath(projectID)) {
						// projectID is not a safe path
						response = new EnsoHelperResponse(
								EnsoHelperResponse.ERROR, "unsafe projectID");
					} else {
						if (projectExists(projectID) == EnsoHelperUtils.ENSO_FALSE) {
							response = new EnsoHelperResponse(
									EnsoHelperResponse.ERROR,
									"project folder not found");
						} else {
							FileWriter fileWriter;
							File projectDataFile = new File(projectsBasePath
									+ "/" + projectID + "/"
									+ projectDataFileName);
							try {
								// false opens the file for overwrite, so each call replaces the
								// whole file instead of appending.
								fileWriter = new FileWriter(projectDataFile,
										false);
								try {
									fileWriter.write(projectDataJSON);
								} finally {
									fileWriter.close();
								}
							} catch (IOException e) {
								// file could not be written
								return new EnsoHelperResponse(
										EnsoHelperResponse.ERROR,
										"project folder is fobar");
							}
							response = new EnsoHelperResponse(
									EnsoHelperResponse.OK, "projectData for "
											+ projectID + " written");
						}
					}
				}
			}
		} catch (Exception e) {
			response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
					"Exception" + e);
		}

		return response;
	}

	/**
	 * removes a project and all of its contents
	 *
	 * @param args
	 *            array with arguments <br>
	 *            0: project identifier (hash)
	 * @return 200 on success
	 */
	private EnsoHelperResponse removeProject(JSONArray args) {
		EnsoHelperResponse response = null;
		try {
			if (projectsBasePath == null) {
				// can't do this without paths
				response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
						"no paths to work with");
			} else {
				// read arguments
				if ((args == null) || (args.length() != 1)) {
					// incorrect arg count
					response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
							"incorrect arguments count");
				} else {
					String projectID = args.getString(0);
					if (!EnsoHelperUtils.isSafePath(projectID)) {
						// ID is not safe to work with
						response = new EnsoHelperResponse(
								EnsoHelperResponse.ERROR, "unsafe ID");
					} else {
						// There is no existence check first: removing a project that is already
						// gone reports success, since only the state afterwards is judged.
						String projectPath = projectsBasePath + "/" + projectID;
						EnsoHelperUtils.deleteRecursive(new File(projectPath));
						// Success is judged by the folder being gone after the delete, not by any
						// result from deleteRecursive.
						if (folderExists(projectPath) == EnsoHelperUtils.ENSO_TRUE) {
							// something went wrong
							response = new EnsoHelperResponse(
									EnsoHelperResponse.ERROR,
									"project folder is fobar");
						} else {
							response = new EnsoHelperResponse(
									EnsoHelperResponse.OK, "project "
											+ projectID + " deleted");
						}
					}
				}
			}
		} catch (Exception e) {
			response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
					"Undefined error: " + e);
		}
		return response;
	}

	/**
	 * creates a project folder
	 *
	 * @param args
	 *            array with arguments <br>
	 *            0: project identifier (hash)
	 * @return 200 if creation went ok
	 */
	private EnsoHelperResponse createProject(JSONArray args) {
		EnsoHelperResponse response = null;
		try {
			if (projectsBasePath == null) {
				// can't do this without paths
				response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
						"no paths to work with");
			} else {
				// read arguments
				if ((args == null) || (args.length() != 1)) {
					// incorrect arg count
					response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
							"incorrect arguments count");
				} else {
					String projectID = args.getString(0);
					if (!EnsoHelperUtils.isSafePath(projectID)) {
						// ID is not safe to work with
						response = new EnsoHelperResponse(
								EnsoHelperResponse.ERROR, "unsafe ID");
					} else {
						// Any existing project with this ID is wiped first, so create always
						// yields an empty project, and its project.dat is dropped too.
						File projectPath = new File(projectsBasePath + "/"
								+ projectID);

						// nuke any previous instance
						EnsoHelperUtils.deleteRecursive(projectPath);

						// we will need these folders
						File modulesFolder = new File(projectPath + "/"
								+ modulesDirName);
						File instancesFolder = new File(projectPath + "/"
								+ instancesDirName);
						// Each level uses plain mkdir, so creation must follow this order: the
						// project folder first, then its three subfolders.
						File genericsFolder = new File(projectPath + "/"
								+ genericsDirName);

						// sanity checking and create (in order)
						if ((!projectPath.mkdir())
								|| // project's base folder
								(!modulesFolder.mkdir())
								|| // modules folder
								(!instancesFolder.mkdir())
								|| // instances folder
								(!genericsFolder.mkdir())) { // generics folder
							// The || chain stops at the first failed mkdir. Whatever was already
							// created is removed so no half-built project remains.
							EnsoHelperUtils.deleteRecursive(projectPath);
							response = new EnsoHelperResponse(
									EnsoHelperResponse.ERROR,
									"project folder is fobar");
						} else {
							response = new EnsoHelperResponse(
									EnsoHelperResponse.OK, "project "
											+ projectID + " created");
						}
					}
				}
			}
		} catch (Exception e) {
			response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
					"Undefined error: " + e);
		}
		return response;
	}

	/**
	 * removes a folder of the given type from a project
	 *
	 * @param folderType
	 *            one of modulesDirName, instancesDirName or genericsDirName
	 * @param args
	 *            JSONArray with 2 elements: <br>
	 *            0 - (string) projectID hash <br>
	 *            1 - (string) folderID hash <br>
	 * @return 200 on success
	 */
	private EnsoHelperResponse removeFromFolder(String folderType,
			JSONArray args) {
		EnsoHelperResponse response = null;

		if (projectsBasePath == null) {
			// can't do this without paths
			response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
					"no paths to work with");
		} else {
			if (folderType == null) {
				// incorrect operation type
				response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
						"invalid update type");
			} else {

				// process application-provided arguments
				if ((args == null) || (args.length() != 2)) {
					// incorrect arg count
					response = new EnsoHelperResponse(EnsoHelperResponse.ERROR,
							"incorrect arguments count");
				} else {

					// prepare variables
					String projectID;
					String folderID;
					// This method has no outer catch, so argument reading is guarded here on its
					// own.
					try {
						projectID = args.getString(0);
						folderID = args.getString(1);
					} catch (JSONException e) {
						// this should not happen
						return new EnsoHelperResponse(EnsoHelperResponse.ERROR,
								"undefined error");
					}

					// the project's hash MUST be a safe path
					if ((!EnsoHelperUtils.isSafePath(projectID))
							|| (!EnsoHelperUtils.isSafePath(folderID))) {
						response = new EnsoHelperResponse(
								EnsoHelperResponse.ERROR, "unsafe id");
					} else {
						if (projectExists(projectID) == EnsoHelperUtils.ENSO_FALSE) {
							response = new EnsoHelperResponse(
									EnsoHelperResponse.ERROR,
									"project folder not found");
						} else {

							// at this point, everything seems to be good; erase
							// the folder
							String baseFolder = projectsBasePath + "/"
									+ projectID + "/" + folderType + "/"
									+ folderID;

							// quick check
							if (folderExists(baseFolder) == EnsoHelperUtils.ENSO_FALSE) {
								// Also reached when the path is a regular file, since folderExists
								// requires a directory.
								response = new EnsoHelperResponse(
										EnsoHelperResponse.ERROR,
										"folder does not exist");
							} else {

								EnsoHelperUtils.deleteRecursive(new File(
										baseFolder));
								// Success is judged by re-checking the folder after the delete.
								if (folderExists(baseFolder) == EnsoHelperUtils.ENSO_TRUE) {
									// something went wrong
									response = new EnsoHelperResponse(
											EnsoHelperResponse.ERROR,
											"undefined error");
								} else {
									response = new EnsoHelperResponse(
											EnsoHelperResponse.OK,
											"folder removed");
								}
							}
						}
					}
				}
			}
		}

		return response;
	}

	// ///////////////////////// HELPERS
	// ///////////////////////////////////////////////////

	/**
	 * checks if a project folder exists
	 *
	 * @param projectID
	 *            project's hash
	 * @return ENSO_TRUE if exists<br>
	 *         ENSO_FALSE if otherwise
	 */
	private int projectExists(String projectID) {
		// Returns only ENSO_TRUE or ENSO_FALSE, so callers may compare against either one.
		if ((pathsAreOK() == EnsoHelperUtils.ENSO_FALSE) || (projectID == null)) {
			return EnsoHelperUtils.ENSO_FALSE;
		}
		if (!EnsoHelperUtils.isSafePath(projectID)) {
			return EnsoHelperUtils.ENSO_FALSE;
		}
		return folderExists(projectsBasePath + "/" + projectID);
	}

	/**
	 * checks if the paths to work with could be identified
	 *
	 * @return ENSO_TRUE paths are identified<br>
	 *         ENSO_FALSE paths are fobar
	 */
	private int pathsAreOK() {
		return ((projectsBasePath != null) ? EnsoHelperUtils.ENSO_TRUE
				: EnsoHelperUtils.ENSO_FALSE);
	}

	/**
	 * checks if a folder exists
	 *
	 * @param path
	 *            path to be tested
	 * @return ENSO_TRUE if path is an existing folder<br>
	 *         ENSO_FALSE if otherwise
	 */
	private int folderExists(String path) {
		File f = new File(path);
		// Both conditions must hold; a regular file at the path yields ENSO_FALSE.
		return ((f.exists()) && (f.isDirectory())) ? EnsoHelperUtils.ENSO_TRUE
				: EnsoHelperUtils.ENSO_FALSE;
	}
}
