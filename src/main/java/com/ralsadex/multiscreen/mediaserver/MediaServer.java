/*
 * Runs one UPnP media server per process, held in a static field behind a lazily created
 * singleton, and publishes local folders and single files as browsable content. getInstance builds
 * the device with a random UDN and creates a default container under root "0"; addFileContents
 * falls back to that container's ID when no parent is given. The folder-sharing methods act only
 * while the server is running, on an existing directory not already shared; they register a
 * FileDirectory and then call update. getRootPathList reports the registered paths, and
 * isSharedPath checks against it to keep a path from being shared twice.
 */
package com.ralsadex.multiscreen.mediaserver;

import com.ralsadex.multiscreen.devicemanager.DeviceMannagerInterface;
import com.ralsadex.multiscreen.mediacontrol.MediaServerItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.std.av.server.ContentDirectory;
import org.cybergarage.upnp.std.av.server.Directory;
import org.cybergarage.upnp.std.av.server.directory.file.FileDirectory;
import org.cybergarage.upnp.std.av.server.object.ContentNode;
import org.cybergarage.upnp.std.av.server.object.format.DefaultFormat;
import org.cybergarage.upnp.std.av.server.object.item.ItemNode;
import org.cybergarage.upnp.std.av.server.object.item.ResourceNode;
import org.cybergarage.upnp.std.av.server.object.item.file.FileItemNode;

/**
 * 该类用于实现局域网media server角色功能。
 */
public class MediaServer implements DeviceMannagerInterface{

	private static final String TAG = "MediaServer ===";
	/**
	 * Singleton instance, created only by getInstance.
	 */
	private static MediaServer mMediaServer = null;
	private static final String DEFAULT_SERVER_NAME = "Tcl Media Server";
	private static final String DEFAULT_SHARE_NAME = "DefaultShare";
	/**
	 * Created when the class loads, so every wrapper method works on this one device even before
	 * getInstance has run.
	 */
	private static org.cybergarage.upnp.std.av.server.MediaServer mUpnpMediaServer = new org.cybergarage.upnp.std.av.server.MediaServer();
	/**
	 * Container ID returned when getInstance created the default share; null if that creation
	 * failed.
	 */
	private static String mDefaultShareID = null;

	private MediaServer() {
		mUpnpMediaServer.setFriendlyName(DEFAULT_SERVER_NAME);
		String udn = createUDN();
		if (udn != null) {
			mUpnpMediaServer.setUDN(udn);
			String udnStr = mUpnpMediaServer.getUDN();
			// Adds the "uuid:" prefix if the stored UDN lacks it, so a bare "<random UUID>" is set
			// again as "uuid:<random UUID>".
			if (udnStr != null && !udnStr.startsWith("uuid:")) {
				udnStr = "uuid:" + udn;
				mUpnpMediaServer.setUDN(udnStr);
			}
		}
		DefaultFormat format = new DefaultFormat();
		mUpnpMediaServer.addPlugIn(format);
		mUpnpMediaServer.setLeaseTime(60);
		mUpnpMediaServer.setWirelessMode(true);
	}

	private String createUDN() {
		// A fresh random UUID per construction, so the UDN differs every time the process starts.
		UUID uid = UUID.randomUUID();
		if (uid != null) {
			return uid.toString();
		} else {
			return null;
		}
	}

	/**
	 * 该方法用于获得MediaServer实例。
	 *
	 * @return MediaServer实例。
	 */
	public static MediaServer getInstance() {
		// The default share is created right after the first construction and never again, because
		// later calls skip this block.
		if (mMediaServer == null) {
			mMediaServer = new MediaServer();
			mDefaultShareID = mMediaServer.addDirectoryContent("0", DEFAULT_SHARE_NAME);
		}
		return mMediaServer;
	}

	/**
	 *
	 * @param localDirectory
	 *            音乐所在文件夹完整路径
	 * @return 文件列表
	 */
	private ArrayList<MediaServerItem> getItemListFromDir(String localDirectory) {
		ArrayList<MediaServerItem> itemList = new ArrayList<MediaServerItem>();
		FileDirectory contentDir = new FileDirectory(localDirectory, localDirectory);
		mUpnpMediaServer.addContentDirectory(contentDir);
		for (int i = 0; i < contentDir.getChildCount(); i++) {
			ContentNode childNode = contentDir.getContentNode(i);
			// Slots the directory returns as null are skipped instead of being added.
			if (childNode == null) {
				continue;
			}
			if (childNode.isItemNode()) {
				String name = contentDir.getContentNode(i).getProperty("dc:title").getValue();
				String id = contentDir.getContentNode(i).getID();
				// An item that has no ID or no title is left out of the result.
				if ((id == null) || (name == null)) {
					continue;
				}
				MediaServerItem item = new MediaServerItem(getUdn(), id, name, MediaServerItem.FILE_TYPE.FILE);

				if (childNode instanceof ItemNode) {
					// Each child node of the item is copied into a new ResourceNode and attached
					// to the same item through addResourceNode.
					int count = childNode.getNNodes();
					for (int j = 0; j < count; j++) {
						ResourceNode temp = new ResourceNode();
						temp.set(childNode.getNode(j));
						((ItemNode) childNode).addResourceNode(temp);
					}
				}
				item.setItemNode((ItemNode) childNode);
				itemList.add(item);
			}
		}
		// Refreshes only if the server is running; when it is stopped the directory stays
		// registered but no update is done.
		update();
		return itemList;
	}

	private boolean isFriendlyNameValid(String name) {
		// Only null is rejected, so an empty name is accepted.
		if (name == null) {
			return false;
		}

		return true;
	}

	private boolean isPathValid(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		// A path to a regular file fails here, so it can never be shared as a root.
		if (file.exists() && file.isDirectory()) {
			return true;
		}
		return false;
	}

	private boolean isSharedPath(String path) {
		List<String> rootPathList = getRootPathList();
		if (!isPathValid(path)) {// 检查路径是否有效
			return false;
		}
		if (rootPathList == null) {
			return false;
		}

		// Matching is exact string equality, so "/sdcard/Music" and "/sdcard/Music/" count as
		// different paths.
		for (int i = 0; i < rootPathList.size(); i++) {
			String rootPath = rootPathList.get(i);
			if (rootPath == null) {
				continue;
			}
			if (rootPath.equals(path)) {
				return true;
			}
		}
		return false;
	}

	private void update() {
		// When the server is stopped nothing is refreshed.
		if (mUpnpMediaServer.isRunning()) {
			mUpnpMediaServer.update();

			for (int i = 0; i < mUpnpMediaServer.getNContentDirectories(); i++) {
				Directory tempDir = mUpnpMediaServer.getContentDirectory(i);
				// Only FileDirectory entries rescan their folders; other directory types are left
				// alone.
				if (tempDir instanceof FileDirectory) {
					((FileDirectory) tempDir).update();
				}
			}
		}
	}

	/**
	 * 该方法用于添加共享文件夹，成功则返回目录名节点objectID。
	 *
	 * @param dirPath
	 *            文件夹路径，不可为null。必须存在且为文件夹。
	 * @return 文件夹名的objectID，入参无效或添加失败则返回null。
	 * @see {@link #removePathFromRoot(String)}
	 */
	public String addDirPath(final String dirPath) {
		// All three checks must pass; a stopped server, a missing folder or an already shared path
		// returns null.
		if (mUpnpMediaServer.isRunning() && isPathValid(dirPath) && !isSharedPath(dirPath)) {
			File dirFile = new File(dirPath);
			// The last path segment becomes the visible name, e.g. "/sdcard/Music" is shown as
			// "Music".
			String dirName = dirFile.getName();
			FileDirectory contentDir = new FileDirectory(dirName, dirPath);
			mUpnpMediaServer.addContentDirectory(contentDir);
			update();
			return contentDir.getID();
		}
		return null;
	}

	/**
	 * 该方法用于在MediaServer中创建一个目录，成功返回创建的目录的ObjectID。如果没有创建成功，则返回null。
	 *
	 * @param parentObjectID
	 *            所在目录的ObjectID，为null时返回null。
	 * @param directoryName
	 *            所要创建的目录的名字
	 * @return 目录的ObjectID，如果没有创建成功，则为null。
	 */
	public String addDirectoryContent(String parentObjectID, String directoryName) {
		ContentDirectory contentDir = mUpnpMediaServer.getContentDirectory();
		// Any null argument, or no content directory, gives null without creating anything.
		if (contentDir != null && parentObjectID != null && directoryName != null) {
			return contentDir.createContainer(parentObjectID, directoryName);
		}
		return null;
	}

	/**
	 * 该方法用于创建一个文件节点，成功返回创建的节点的ObjectID。如果没有创建成功，则返回null。
	 *
	 * @param parentObjectID
	 *            所在目录的ObjectID，为null时返回null。
	 * @param name
	 *            所要创建的节点的名字
	 * @return 节点的ObjectID，如果没有创建成功，则为null。
	 */
	public String addFileContent(String parentObjectID, String name) {
		ContentDirectory contentDir = mUpnpMediaServer.getContentDirectory();
		if (contentDir != null && parentObjectID != null && name != null) {
			return contentDir.createItem(parentObjectID, name);
		}
		return null;
	}

	/**
	 * 批量添加文件
	 *
	 * @param parentObjectID
	 *            所在目录的ObjectID，为null时使用默认共享目录。
	 * @param list
	 *            文件路径列表
	 * @return 添加成功的文件列表，没有文件添加成功则返回null。
	 */
	public ArrayList<MediaServerItem> addFileContents(String parentObjectID, ArrayList<String> list) {
		ContentDirectory contentDir = mUpnpMediaServer.getContentDirectory();
		if (contentDir == null || list == null) {
			return null;
		}

		// A null parent puts the files into the default share made by getInstance.
		if (parentObjectID == null) {
			parentObjectID = mDefaultShareID;
		}

		ArrayList<MediaServerItem> itemList = new ArrayList<MediaServerItem>();
		for (int i = 0; i < list.size(); i++) {
			FileItemNode itemNode = contentDir.createFileItem(parentObjectID, list.get(i));
			// Paths for which createFileItem returns null are skipped, so the result can be
			// shorter than the input list.
			if (itemNode != null) {
				MediaServerItem item = new MediaServerItem();
				item.setId(itemNode.getID());
				item.setItemNode(itemNode);
				item.setName(itemNode.getTitle());
				item.setServerUDN(getUdn());
				item.setType(MediaServerItem.FILE_TYPE.FILE);
				itemList.add(item);
			}
		}

		// An empty input list, or one where no file was added, returns null rather than an empty
		// list.
		if (itemList.size() > 0) {
			return itemList;
		}

		return null;
	}

	/**
	 * 该方法用于添加共享文件夹，成功则返回文件名与文件节点objectID的映射。
	 *
	 * @param dirPath
	 *            文件夹路径，不可为null。不可是共享路径
	 * @return 文件名到objectID的映射，入参无效或添加失败则返回null。
	 * @see {@link #removePathFromRoot(String)}
	 */
	public HashMap<String, String> addFilePath(final String dirPath) {
		if (mUpnpMediaServer.isRunning() && isPathValid(dirPath) && !isSharedPath(dirPath)) {
			File dirFile = new File(dirPath);
			String dirName = dirFile.getName();
			FileDirectory contentDir = new FileDirectory(dirName, dirPath);
			mUpnpMediaServer.addContentDirectory(contentDir);
			contentDir.getChildCount();
			HashMap<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < contentDir.getChildCount(); i++) {
				ContentNode childNode = contentDir.getContentNode(i);
				if (childNode == null) {
					continue;
				}
				if (childNode.isItemNode()) {
					// Keys are titles, so two files with the same title keep only the ID of the
					// later one.
					String name = contentDir.getContentNode(i).getProperty("dc:title").getValue();
					String id = contentDir.getContentNode(i).getID();
					if ((id == null) || (name == null)) {
						continue;
					}
					map.put(name, id);
				}
			}
			// The map is already filled before the refresh; update only runs when the server is
			// running.
			update();
			return map;
		}
		return null;
	}

	/**
	 * 该方法用于添加共享文件夹。
	 *
	 * @param path
	 *            文件夹完整路径，不可为null。必须存在且为文件夹。
	 * @return 添加成功返回true，否则返回false。
	 * @see {@link #removePathFromRoot(String)}
	 */
	public boolean addPathToRoot(final String path) {
		// Uses the same checks and naming as addDirPath but reports only success, not the new ID.
		if (mUpnpMediaServer.isRunning() && isPathValid(path) && !isSharedPath(path)) {
			File file = new File(path);
			String filename = file.getName();
			FileDirectory fileDir = new FileDirectory(filename, path);
			mUpnpMediaServer.addContentDirectory(fileDir);
			update();
			return true;
		}

		return false;
	}

	/**
	 * 该方法用于获得mediaServer设备。
	 *
	 * @return MediaServer设备。
	 */
	@Override
	public Device getDevice() {
		return mUpnpMediaServer;
	}

	/**
	 * 该方法用于获得设备描述中的equipmentID。
	 *
	 * @return equipmentID。
	 */
	public String getEquipmentID() {
		// Reads the "equipmentID" child of the device description node.
		return mUpnpMediaServer.getDeviceNode().getNodeValue("equipmentID");
	}

	/**
	 *
	 * @param localPath
	 *            音乐所在文件夹完整路径，是文件夹或者文件都可以
	 * @return 文件列表,包含一个或多个元素。 入参非法或指定文件不在列表中，返回null。
	 * @see MediaServerItem
	 */
	public ArrayList<MediaServerItem> getLocalItemList(final String localPath) {
		if (localPath == null) {
			System.out.println(TAG + "getLocalItemList() === input arg == null");
			return null;
		}
		File localPathFile = new File(localPath);
		// A missing path is logged to standard output and returns null.
		if (!localPathFile.exists()) {
			System.out.println(TAG + "getLocalItemList() === input arg path is not exist");
			return null;
		}

		if (localPathFile.isDirectory()) {
			// An already shared folder is removed first, because getItemListFromDir registers it
			// again and isSharedPath would otherwise still match the earlier entry.
			if (isSharedPath(localPath)) {
				removePathFromRoot(localPath);
			}
			return getItemListFromDir(localPath);
		}

		// For a file, its parent folder is shared and the result is cut down to the one item whose
		// title equals the file name, e.g. "/sdcard/Music/a.mp3" keeps only the item titled
		// "a.mp3".
		if (localPathFile.isFile()) {
			if (isSharedPath(localPathFile.getParent())) {
				removePathFromRoot(localPathFile.getParent());
			}
			ArrayList<MediaServerItem> list = getItemListFromDir(localPathFile.getParent());
			for (int i = 0; i < list.size(); i++) {
				MediaServerItem item = list.get(i);
				if (item == null) {
					continue;
				}
				String name = item.getName();
				if (name == null) {
					continue;
				}
				// If no title matches, the loop ends and null is returned, but the parent folder
				// stays shared.
				if (name.equals(localPathFile.getName())) {
					list.clear();
					list.add(item);
					return list;
				}
			}
		}

		return null;
	}

	/**
	 * 该方法用于获取当前MediaServer共享目录列表。
	 *
	 * @return 文件夹路径列表，没有共享目录时为空列表。
	 * @see {@link #addPathToRoot(String)}
	 * @see {@link #removePathFromRoot(String)}
	 */
	public List<String> getRootPathList() {
		List<String> pathList = new ArrayList<String>();
		for (int i = 0; i < mUpnpMediaServer.getNContentDirectories(); i++) {
			Directory tempDir = mUpnpMediaServer.getContentDirectory(i);

			// Directory types other than FileDirectory are not listed.
			if (tempDir instanceof FileDirectory) {
				String path = ((FileDirectory) tempDir).getPath();
				pathList.add(path);
			}
		}
		return pathList;
	}

	/**
	 * 该方法用于获取mediaServer设备id。
	 *
	 * @return mediaServer设备id。
	 */
	public String getUdn() {
		return mUpnpMediaServer.getUDN();
	}

	/**
	 * 该方法用于判断当前MediaServer是否正在运行
	 *
	 * @return true表示正在运行，false表示没有运行
	 */
	public boolean isRunning() {
		return mUpnpMediaServer.isRunning();
	}

	/**
	 * 该方法用于删除在server上创建的所有内容节点
	 */
	public void removeAllContent() {
		ContentDirectory contentDir = mUpnpMediaServer.getContentDirectory();
		if (contentDir != null) {
			contentDir.deleteAllObject();
		}
	}

	/**
	 * 该方法用于删除内容节点。
	 *
	 * @param objectID
	 *            内容节点ID，为null时不做任何操作。
	 */
	public void removeContent(String objectID) {
		ContentDirectory contentDir = mUpnpMediaServer.getContentDirectory();
		if (contentDir != null && objectID != null) {
			contentDir.deleteObject(objectID);
		}
	}

	/**
	 * 该方法用于删除共享文件夹。
	 *
	 * @param path
	 *            要删除的路径
	 * @return 总是返回true。
	 * @see {@link #addPathToRoot(String)}
	 */
	public boolean removePathFromRoot(final String path) {
		// Only the directories shared from this path go, not others with the same name.
		for (int i = mUpnpMediaServer.getNContentDirectories() - 1; i >= 0; i--) {
			Directory tempDir = mUpnpMediaServer.getContentDirectory(i);
			if (tempDir instanceof FileDirectory && ((FileDirectory) tempDir).getPath().equals(path)) {
				// Iterating from the last index down means removing entry i never shifts entries
				// not yet visited.
				mUpnpMediaServer.removeContentDirectory(tempDir);
			}
		}
		// The result is true whether or not any directory matched the path.
		update();
		return true;
	}

	/**
	 * 该方法用于设置设备描述中的equipmentID。
	 *
	 * @param equipmentID
	 *            equipmentID。
	 */
	public void setEquipmentID(String equipmentID) {
		// Writes the "equipmentID" child into the device description node.
		mUpnpMediaServer.getDeviceNode().setNode("equipmentID", equipmentID);
	}

	/**
	 * 该方法用于设置mediaServer的名称。
	 *
	 * @param name
	 *            name为mediaServer名称，mediaServer缺省名称为"Tcl Media Server"。
	 * @return true表示成功，false表示失败。
	 */
	public boolean setServerName(String name) {
		// Only a null name is refused; any other string becomes the friendly name.
		if (isFriendlyNameValid(name)) {
			mUpnpMediaServer.setFriendlyName(name);
			return true;
		}
		return false;
	}

	/**
	 * mediaServer start设备上线。
	 * 
	 * @return 启动成功返回true，否则返回false。
	 */
	public synchronized boolean start() {
		// synchronized with stop, so the running check and the state change happen together;
		// calling start on a server that is already running returns false.
		if (!isRunning()) {
			return mUpnpMediaServer.start();
		}
		return false;
	}

	/**
	 * 该方法关闭mediaServer，设备下线。
	 * 
	 * @return 关闭成功返回true，否则返回false。
	 */
	public synchronized boolean stop() {
		// Calling stop on a server that is not running returns false.
		if (isRunning()) {
			return mUpnpMediaServer.stop();
		}
		return false;
	}
}
