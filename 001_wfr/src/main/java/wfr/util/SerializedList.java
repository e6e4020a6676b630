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

	private File folder;

	private int lastIndex = -1;

	private E lastObject;

	public boolean add(Object arg0) {
		addFile(arg0, size());
		return true;
	}

	public void add(int arg0, Object arg1) {
		File files[] = folder.listFiles();
		Arrays.sort(files);
		for (int i = files.length - 1; i >= arg0; i--) {
			File newFile = new File(files[i].getParent() + File.separatorChar
					+ formatIndex(Integer.parseInt(files[i].getName()) + 1));
			files[i].renameTo(newFile);
		}
		addFile(arg1, arg0);
	}

	public boolean addAll(Collection<? extends E> arg0) {
		return false;
	}

	public boolean addAll(int arg0, Collection<? extends E> arg1) {
		return false;
	}

	public void clear() {
		for (int i = size() - 1; i >= 0; i--) {
			remove(i);
		}
	}

	public boolean contains(Object arg0) {
		return indexOf(arg0) != -1;
	}

	public boolean containsAll(Collection<?> arg0) {
		return false;
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	public Iterator<E> iterator() {
		return null;
	}

	public int lastIndexOf(Object arg0) {
		return -1;
	}

	public ListIterator<E> listIterator() {
		return null;
	}

	public ListIterator<E> listIterator(int arg0) {
		return null;
	}

	public boolean remove(Object arg0) {
		return remove(indexOf(arg0)) != null;
	}

	public E remove(int arg0) {
		if (arg0 < 0){
			return null;
		}
		E element = get(arg0);
		if (removeFile(arg0)) {
			lastIndex = -1;
			File files[] = folder.listFiles();
			Arrays.sort(files);
			if (arg0 < size()) {
				for (int i = arg0; i < files.length; i++) {
					File newFile = new File(files[i].getParent() + File.separatorChar
							+ formatIndex(Integer.parseInt(files[i].getName()) - 1));
					files[i].renameTo(newFile);
				}
			}
			return element;
		}
		return null;
	}

	public boolean removeAll(Collection<?> arg0) {
		return false;
	}

	public boolean retainAll(Collection<?> arg0) {
		return false;
	}

	public int size() {
		return folder.list() != null ? folder.list().length : 0;
	}

	public List<E> subList(int arg0, int arg1) {
		return null;
	}

	public Object[] toArray() {
		return null;
	}

	public <T> T[] toArray(T[] arg0) {
		return null;
	}

	public E get(int arg0) {
		return getFile(arg0);
	}

	public E set(int arg0, Object arg1) {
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

	private static String formatIndex(int i) {
		DecimalFormat df = new DecimalFormat();
		df.setGroupingSize(0);
		df.setMinimumIntegerDigits(5);
		String index = df.format(i);
		return index;
	}

	private File getIndexFolder(int i) {
		String index = formatIndex(i);
		File indexFolder = new File(folder.getAbsolutePath() + File.separatorChar + index);
		return indexFolder;
	}

	private File getIndexFile(int i) {
		File indexFolder = getIndexFolder(i);
		File fs[] = indexFolder.listFiles();
		if (fs.length > 0) {
			return fs[0];
		}
		return null;
	}

	private E getFile(int arg0) {
		if (arg0 == lastIndex) {
			return lastObject;
		}
		lastIndex = arg0;
		File indexFile;
		FileInputStream inp = null;
		try {
			indexFile = getIndexFile(arg0);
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

	private void addFile(Object arg0, int arg1) {
		lastIndex = -1;
		try {
			File indexFolder = getIndexFolder(arg1);
			if (!indexFolder.exists()) {
				indexFolder.mkdirs();
			}
			File indexFile = new File(indexFolder.getAbsolutePath() + File.separatorChar + ((GUIDInterface) arg0).getGUID());
			FileOutputStream ops = new FileOutputStream(indexFile);
			ObjectOutputStream oos = null;
			try {
				oos = new ObjectOutputStream(ops);
				oos.writeObject(arg0);
			} finally {
				if (oos != null) {
					oos.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean removeFile(int arg0) {
		lastIndex = -1;
		File deleteFile = getIndexFile(arg0);
		if (deleteFile != null) {
			deleteFile.delete();
		}
		File indexFolder = getIndexFolder(arg0);
		if (indexFolder != null) {
			indexFolder.delete();
			return true;
		}
		return false;
	}

	public SerializedList(File arg0) {
		super();
		folder = arg0;
		if (!arg0.exists()) {
			arg0.mkdirs();
		}
	}
}
