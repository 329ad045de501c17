/*
 * Exercises each EnsoHelper action through WebSide against the ic-projects folder in the
 * activity's files dir. The tests cover creating and removing projects, writing and reading
 * project data, and updating the three folder kinds with dir, file and delete entries. They also
 * cover reading files back, path lookup, the debug dump of the tree, closing the app and the error
 * answers. Error wording differs from action to action, for example "incorrect arguments count"
 * against "incorrect argument count", so each message is pinned exactly.
 */
package com.ixsania.plugins.ensohelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aldenex.ic.expofacic.WebSide;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EnsoHelperTest {

	private final WebSide web = new WebSide();
	private final File projects = new File(web.activity.getFilesDir(), "ic-projects");

	/**
	 * The "value" field is taken only after WebSide has checked that the status and code match
	 * execute's result.
	 */
	private String value(String action, Object... args) throws Exception {
		return web.call(action, args).getString("value");
	}

	/**
	 * Code 500 means execute returned false for this action.
	 */
	private void assertError(String message, String action, Object... args) throws Exception {
		JSONObject answer = web.call(action, args);
		assertEquals(500, answer.getInt("code"));
		assertEquals(message, answer.getString("value"));
	}

	@Test
	public void platformAndUnknownAction() throws Exception {
		// The whole JSON string is compared, so key order and the version as a string both matter.
		assertEquals("{\"platform\":\"android\",\"version\":\"35\"}", value("getPlatform"));
		assertError("action not implemented", "noSuchAction");
	}

	@Test
	public void createAndRemoveProject() throws Exception {
		assertEquals("project p1 created", value("createProject", "p1"));
		for (String dir : new String[] {"modules", "instances", "generics"}) {
			assertTrue(new File(projects, "p1/" + dir).isDirectory());
		}
		assertEquals("project p1 deleted", value("removeProject", "p1"));
		assertFalse(new File(projects, "p1").exists());
	}

	@Test
	public void projectDataIsWrittenAndReadBack() throws Exception {
		value("createProject", "p1");
		// Before project.dat exists, reading it fails with this message.
		assertError("project folder is fobar", "getProjectData", "p1");
		value("writeProjectData", "p1", "{\"name\":\"expo\"}");
		assertEquals("{\"name\":\"expo\"}", value("getProjectData", "p1"));
	}

	@Test
	public void updateReadLocateAndRemoveFolders() throws Exception {
		value("createProject", "p1");
		// Each pair is an update action and the subfolder it writes under the project.
		String[][] kinds = {{"updateModule", "modules"}, {"updateGenerics", "generics"}, {"updateInstance", "instances"}};
		for (String[] kind : kinds) {
			// The "img" dir entry comes before the file placed inside it.
			String create = "[{\"type\":\"dir\",\"path\":\"img\"}," + WebSide.file("img/a.txt", "A") + ","
					+ WebSide.file("b.txt", "B") + "]";
			// A successful update answers with an empty value.
			assertEquals("", value(kind[0], "p1", "f1", create));
			File folder = new File(projects, "p1/" + kind[1] + "/f1");
			assertArrayEquals("A".getBytes(), Files.readAllBytes(new File(folder, "img/a.txt").toPath()));

			String delete = "[{\"type\":\"file\",\"path\":\"b.txt\",\"delete\":1},"
					+ "{\"type\":\"file\",\"path\":\"gone.txt\",\"delete\":1}]";
			// A missing file to delete does not make the call fail. The answer is still code 200,
			// with a message naming that file, while b.txt is removed and img/a.txt is left alone.
			assertEquals("file gone.txt does not exist", value(kind[0], "p1", "f1", delete));
			assertFalse(new File(folder, "b.txt").exists());
			assertTrue(new File(folder, "img/a.txt").isFile());
		}
		// Both reads answer with the file bytes network-encoded, and both folders exist because
		// the loop wrote f1 under every kind.
		assertEquals(EnsoShared.networkEncode("A".getBytes()), value("getFromInstance", "p1", "f1", "img/a.txt"));
		assertEquals(EnsoShared.networkEncode("A".getBytes()), value("getFromGenerics", "p1", "f1", "img/a.txt"));
		// A missing file gives the same message as missing project data.
		assertError("project folder is fobar", "getFromInstance", "p1", "f1", "b.txt");
		assertEquals(new File(projects, "p1/modules/f1").getAbsolutePath(), value("getModulePath", "p1", "f1"));
		assertEquals(new File(projects, "p1/instances/f1").getAbsolutePath(), value("getInstancePath", "p1", "f1"));

		assertEquals("folder removed", value("removeInstance", "p1", "f1"));
		assertEquals("folder removed", value("removeModule", "p1", "f1"));
		assertFalse(new File(projects, "p1/instances/f1").exists());
		assertFalse(new File(projects, "p1/modules/f1").exists());
		// Once the folder is removed, path lookup and removal report it with different wording.
		assertError("folder not found", "getInstancePath", "p1", "f1");
		assertError("folder does not exist", "removeModule", "p1", "f1");
	}

	/**
	 * The dump lists "[D]:" followed by the path for folders and "[F]:" followed by the path and
	 * "[size]" for files. Passing true also appends each file's content on its own line.
	 */
	@Test
	public void debugDumpListsTheTreeWithContentsWhenAsked() throws Exception {
		value("createProject", "p1");
		value("writeProjectData", "p1", "{\"name\":\"fair\"}");
		String dataFile = new File(projects, "p1/project.dat").getAbsolutePath();
		String plain = value("debugPrivateFolder");
		assertTrue(plain.contains("[D]:" + new File(projects, "p1/generics").getAbsolutePath()));
		// 15 is the byte length of {"name":"fair"}: 1 + 6 + 1 + 6 + 1.
		assertTrue(plain.contains("[F]:" + dataFile + "[15]"));
		assertFalse(plain.contains("fair"));
		assertTrue(value("debugPrivateFolder", true).contains("[F]:" + dataFile + "[15]\n{\"name\":\"fair\"}\n"));
		value("updateGenerics", "p1", "f1", "[" + WebSide.file("empty.txt", "") + "]");
		String empty = new File(projects, "p1/generics/f1/empty.txt").getAbsolutePath();
		// An empty file shows "[0]" followed by an empty content line, hence the two newlines.
		assertTrue(value("debugPrivateFolder", true).contains("[F]:" + empty + "[0]\n\n"));
	}

	@Test
	public void closeAppFinishesTheActivity() throws Exception {
		value("closeApp");
		assertTrue(web.activity.isFinishing());
	}

	@Test
	public void sharedErrorPaths() throws Exception {
		// The count messages are worded differently for each action.
		assertError("incorrect arguments count", "createProject");
		assertError("incorrect argument count", "getProjectData", "p1", "extra");
		assertError("invalid arguments count", "getFromGenerics", "p1", "f1");
		assertError("no project specified", "getModulePath", "p1");
		// A parent reference, an absolute path and a trailing slash are all refused. The message's
		// case differs between createProject and removeInstance.
		for (String unsafe : new String[] {"../x", "/abs", "a/"}) {
			assertError("unsafe ID", "createProject", unsafe);
			assertError("unsafe id", "removeInstance", "p1", unsafe);
		}
		// The id passes, but the joined path is checked and reported relative to the projects
		// folder.
		assertError("path is not safe to use (p1/generics/f1/../../x)", "getFromGenerics", "p1", "f1", "../../x");
		assertError("project folder not found", "writeProjectData", "nope", "{}");
		assertError("project folder not found", "updateModule", "nope", "f1", "[]");
		assertError("project folder not found", "getInstancePath", "nope", "f1");

		value("createProject", "p1");
		// Entry paths inside an update are checked too, and any type other than dir or file is
		// refused.
		assertError("path is not safe (../x)", "updateGenerics", "p1", "f1", "[{\"type\":\"dir\",\"path\":\"../x\"}]");
		assertError("Error in type value (link)", "updateGenerics", "p1", "f1", "[{\"type\":\"link\",\"path\":\"x\"}]");
		// Neither refused entry created anything outside the project.
		assertFalse(new File(projects, "x").exists());
	}
}
