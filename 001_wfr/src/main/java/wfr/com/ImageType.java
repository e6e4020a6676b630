package wfr.com;

public enum ImageType {
	STRETCH
}
