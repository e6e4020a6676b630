package wfr.util;

public class ArrayListCI<E> extends java.util.ArrayList<E> {
}
