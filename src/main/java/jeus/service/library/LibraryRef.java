package jeus.service.library;

import jeus.xml.binding.jeusDD.LibraryRefType;

/**
 * A module's reference to a shared library: the library's name and, when given, the
 * specification version it needs at least and the implementation version it needs.
 */
public class LibraryRef {
	private final String libraryName;
	private final String specificationVersion;
	private final String implementationVersion;

	public LibraryRef(LibraryRefType type) {
		this.libraryName = type.getLibraryName();
		this.specificationVersion = type.getSpecificationVersion();
		this.implementationVersion = type.getImplementationVersion();
	}

	public String getLibraryName() {
		return libraryName;
	}

	public String getSpecificationVersion() {
		return specificationVersion;
	}

	public String getImplementationVersion() {
		return implementationVersion;
	}

	@Override
	public String toString() {
		return libraryName + (specificationVersion == null ? "" : " specification-version " + specificationVersion)
				+ (implementationVersion == null ? "" : " implementation-version " + implementationVersion);
	}
}
