package app.config;

import app.export.ProjectXmlWriter;
import app.expression.AddressTree;
import app.project.AddressExport;
import app.project.ConfigNode;
import app.project.ProjectModel;
import com.jalrerio.knxview.config.model.params.Parameter;
import com.jalrerio.knxview.config.util.BinUtils;
import com.jalrerio.knxview.config.util.ImageEntry;
import com.jalrerio.knxview.config.util.ImageStore;
import com.jalrerio.knxview.config.util.ImageChooser;
import app.i18n.Messages;
import app.model.ActionHandler;
import nulloutput.NullOutputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ConfigWriter implements ActionHandler {

	ConfigWriter(ProjectController context) {
	}

	ConfigWriter() {
	}

	/**
	 * Returns the given nodes without the parent of the requesting parameter's node.
	 *
	 * @param requestor The parameter that made the request
	 * @param argument A collection of ConfigNodes
	 * @return A copy of the collection without the parent node
	 */
	@SuppressWarnings("unchecked")
	public Collection filterNodes(Parameter requestor, Collection argument) {
		Collection newArgument = new ArrayList(argument);
		// remove the parent of the requesting node from the list
		ConfigNode node = requestor.getNode();
		newArgument.remove(node.getParent());
		return newArgument;
	}

	/**
	 * Write out a config file.
	 *
	 * @param os An output stream to write to.
	 * @throws IOException if any error occurs.
	 */
	static void writeConfig(OutputStream os) throws IOException {
		byte[] key = "knxview config".getBytes("ISO-8859-1");

		try {
			// os is reassigned so the finally block closes the stream returned here, which encrypts
			// the zip with those bytes as its key.
			os = BinUtils.wrapStream(os, key);
			writeConfigZip(os);
		} finally {
			try {
				os.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Returns the size of the resulting zip file.
	 * 
	 * @return The number of bytes, or -1 if there was an error.
	 */
	static int measureConfig() {
		try {
			// Runs the full zip write into a discarding stream just to count bytes; the cipher
			// writeConfig adds keeps that count.
			return writeConfigZip(new NullOutputStream());
		} catch (Exception e) {
			return -1;
		}
	}

	static void loadAddresses(InputStream is, boolean isUtf) throws IOException {
		BufferedReader reader = null;
		try {
			// UTF-8 matches addresses.utf8; otherwise the platform default charset is used, as
			// when addresses.data is written.
			if (isUtf) {
				reader = new BufferedReader(new InputStreamReader(is, "UTF8"));
			} else {
				reader = new BufferedReader(new InputStreamReader(is));
			}
			AddressTree addressTree = ProjectController.getInstance().getAddressTree();
			// skip header
			reader.readLine();
			String line = reader.readLine();
			while (line != null) {
				// The returned node is discarded.
				addressTree.findByPath(line);
				line = reader.readLine();
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Write out all defined addresses, one per line, after a header line.
	 *
	 * @param os The output writer.
	 * @param list A list of AddressExports.
	 */
	private static void writeAddresses(PrintWriter os, List list) {
		os.println(Messages.get("project.addresses.header"));
		Iterator i = list.iterator();
		while (i.hasNext()) {
			AddressExport address = (AddressExport) i.next();
			os.println(address.describeLine());
		}
		os.flush();
	}

	/**
	 * Write a ZIP containing the config.xml and any images found during conversion.
	 *
	 * @param os A stream output to write to.
	 * @return The number of bytes written to os.
	 * @throws IOException if any error occurs.
	 */
	public static int writeConfigZip(OutputStream os) throws IOException {
		// The CRC stream sits below the zip stream, so it counts and checksums the compressed
		// bytes that reach os.
		CrcOutputStream cos = new CrcOutputStream(os);
		ZipOutputStream zos = new ZipOutputStream(cos);
		final ZipEntry configEntry = new ZipEntry("etc/knxview/config/config.xml");
		zos.putNextEntry(configEntry);
		PrintWriter out = new PrintWriter(new OutputStreamWriter(zos, "UTF8"));
		ImageStore imageStore = new ImageStore();
		ProjectXmlWriter writer = new ProjectXmlWriter(out, imageStore);
		ProjectController controller = ProjectController.getInstance();
		ProjectModel projectModel = controller.getProjectModel();
		writer.writeProject(projectModel.getRoot(), projectModel.getRequiredVersion());
		// Flush before closeEntry so the buffered characters end up in config.xml and not in the
		// next entry.
		out.flush();
		zos.closeEntry();
		for (Iterator i = imageStore.getEntries().iterator(); i.hasNext();) {
			Map.Entry image = (Map.Entry) i.next();
			ZipEntry ze = new ZipEntry("etc/knxview/config/" + image.getKey());
			zos.putNextEntry(ze);
			ImageChooser.saveImage((ImageEntry) image.getValue(), zos);
			zos.closeEntry();
		}

		List list = controller.getAddressTree().getLeafNodes();
		ZipEntry addresses = new ZipEntry("etc/knxview/config/addresses.utf8");
		zos.putNextEntry(addresses);
		// writeAddresses flushes, so each writer is drained before its entry is closed.
		out = new PrintWriter(new OutputStreamWriter(zos, "UTF8"));
		writeAddresses(out, list);
		zos.closeEntry();
		addresses = new ZipEntry("etc/knxview/config/addresses.data");
		zos.putNextEntry(addresses);
		// Same lines again, encoded with the platform default charset.
		out = new PrintWriter(new OutputStreamWriter(zos));
		writeAddresses(out, list);
		zos.closeEntry();

		// finish the zip stream, then append a CRC
		zos.finish();
		// The CRC must follow finish so it covers the complete zip; its four bytes are part of the
		// returned count. Closing afterwards leaves os open because CrcOutputStream.close does
		// nothing.
		cos.writeCrc();
		out.close();
		zos.close();

		return cos.getByteCount();
	}
}
