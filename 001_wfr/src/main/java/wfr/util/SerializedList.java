/*
 * Keeps list elements on disk: the element at position i is serialized into a file named by its
 * GUID, inside a subfolder of folder named by i padded to five digits. size counts subfolders, and
 * add or remove at an index shift later positions by renaming subfolders so positions stay
 * contiguous from zero. get deserializes on demand and caches the last element read; every write
 * or removal clears that cache. Elements are cast to GUIDInterface both when written and in
 * indexOf.
 */
package wfr.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * List that stores each element serialized in its own numbered subfolder of a folder.
 */
public class SerializedList<E> implements List<E>, Serializable {

	private static final long serialVersionUID = 24543054048325854L;

	/**
	 * Each direct child counts toward size, so it must hold only the numbered subfolders.
	 */
	private File folder;

	/**
	 * -1 means nothing is cached.
	 */
	private int lastIndex = -1;

	private E lastObject;

	public boolean add(Object element) {
		addFile(element, size());
		return true;
	}

	/**
	 * Sorting by name gives numeric order because of the five-digit padding. Renaming runs from
	 * the highest index down so each target name is already free. For example, with 00000 to 00002
	 * and index 1: 00002 becomes 00003, 00001 becomes 00002, then the element is written into a
	 * new 00001.
	 */
	public void add(int index, Object element) {
		File files[] = folder.listFiles();
		Arrays.sort(files);
		for (int i = files.length - 1; i >= index; i--) {
			File newFile = new File(files[i].getParent() + File.separatorChar
					+ formatIndex(Integer.parseInt(files[i].getName()) + 1));
			files[i].renameTo(newFile);
		}
		addFile(element, index);
	}

	public boolean addAll(Collection<? extends E> c) {
		return false;
	}

	public boolean addAll(int index, Collection<? extends E> c) {
		return false;
	}

	/**
	 * Removing from the end means no later folders need renaming.
	 */
	public void clear() {
		for (int i = size() - 1; i >= 0; i--) {
			remove(i);
		}
	}

	public boolean contains(Object o) {
		return indexOf(o) != -1;
	}

	public boolean containsAll(Collection<?> c) {
		return false;
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	public Iterator<E> iterator() {
		return null;
	}

	public int lastIndexOf(Object o) {
		return -1;
	}

	public ListIterator<E> listIterator() {
		return null;
	}

	public ListIterator<E> listIterator(int index) {
		return null;
	}

	public boolean remove(Object o) {
		return remove(indexOf(o)) != null;
	}

	/**
	 * Reads the element before deleting, then renames each later folder down by one. For example,
	 * removing 1 from 00000 to 00002 leaves 00000 and 00002, and the loop, starting at array
	 * position 1, renames 00002 to 00001.
	 */
	public E remove(int index) {
		if (index < 0){
			return null;
		}
		E element = get(index);
		if (removeFile(index)) {
			lastIndex = -1;
			File files[] = folder.listFiles();
			Arrays.sort(files);
			if (index < size()) {
				for (int i = index; i < files.length; i++) {
					File newFile = new File(files[i].getParent() + File.separatorChar
							+ formatIndex(Integer.parseInt(files[i].getName()) - 1));
					files[i].renameTo(newFile);
				}
			}
			return element;
		}
		return null;
	}

	public boolean removeAll(Collection<?> c) {
		return false;
	}

	public boolean retainAll(Collection<?> c) {
		return false;
	}

	public int size() {
		return folder.list() != null ? folder.list().length : 0;
	}

	public List<E> subList(int fromIndex, int toIndex) {
		return null;
	}

	public Object[] toArray() {
		return null;
	}

	public <T> T[] toArray(T[] array) {
		return null;
	}

	public E get(int index) {
		return getFile(index);
	}

	public E set(int index, Object element) {
		return null;
	}

	public int indexOf(Object obj) {
		int s = size();
		for (int i = 0; i < s; i++) {
			if (getIndexFile(i).getName().equals(((GUIDInterface) obj).getGUID())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Produces zero-padded names with no grouping, for example 7 becomes 00007.
	 */
	private static String formatIndex(int i) {
		DecimalFormat df = new DecimalFormat();
		df.setGroupingSize(0);
		df.setMinimumIntegerDigits(5);
		return df.format(i);
	}

	private File getIndexFolder(int i) {
		String index = formatIndex(i);
		return new File(folder.getAbsolutePath() + File.separatorChar + index);
	}

	/**
	 * Each subfolder is expected to hold one file, the element named by its GUID.
	 */
	private File getIndexFile(int i) {
		File indexFolder = getIndexFolder(i);
		File fs[] = indexFolder.listFiles();
		if (fs.length > 0) {
			return fs[0];
		}
		return null;
	}

	/**
	 * lastIndex is set before reading, so a failed read caches null for that index until the next
	 * write. Read errors are printed and give null.
	 */
	private E getFile(int index) {
		if (index == lastIndex) {
			return lastObject;
		}
		lastIndex = index;
		File indexFile;
		FileInputStream inp = null;
		try {
			indexFile = getIndexFile(index);
			if (indexFile != null) {
				inp = new FileInputStream(indexFile);
				ObjectInputStream ois = null;
				Object ret = null;
				try {
					ois = new ObjectInputStream(inp);
					ret = ois.readObject();
				} finally {
					if (ois != null) {
						ois.close();
					}
					if (inp != null) {
						inp.close();
					}
				}
				lastObject = (E) ret;
				return (E) ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		lastObject = null;
		return null;
	}

	/**
	 * An element with the same GUID at that index overwrites the existing file. Errors are printed
	 * and not thrown, so add still returns true.
	 */
	private void addFile(Object element, int index) {
		lastIndex = -1;
		try {
			File indexFolder = getIndexFolder(index);
			if (!indexFolder.exists()) {
				indexFolder.mkdirs();
			}
			File indexFile = new File(indexFolder.getAbsolutePath() + File.separatorChar + ((GUIDInterface) element).getGUID());
			FileOutputStream ops = new FileOutputStream(indexFile);
			ObjectOutputStream oos = null;
			try {
				oos = new ObjectOutputStream(ops);
				oos.writeObject(element);
			} finally {
				if (oos != null) {
					oos.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * getIndexFolder always returns a File, so this reports true; deleting the folder succeeds
	 * only once its file is gone.
	 */
	private boolean removeFile(int index) {
		lastIndex = -1;
		File deleteFile = getIndexFile(index);
		if (deleteFile != null) {
			deleteFile.delete();
		}
		File indexFolder = getIndexFolder(index);
		if (indexFolder != null) {
			indexFolder.delete();
			return true;
		}
		return false;
	}

	/**
	 * Creates the folder if absent, so size starts at zero for a new path.
	 */
	public SerializedList(File folder) {
		super();
		this.folder = folder;
		if (!folder.exists()) {
			folder.mkdirs();
		}
	}
}
