// Stand-in for the REFCODES path node, which the registry does not serve at the version this code uses.
package org.refcodes.io;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.refcodes.textual.TreeBuilder;

public class PathNode implements TreeBuilder.Node<Path, PathNode> {

	private final Path _path;

	public PathNode( Path aPath ) {
		_path = aPath;
	}

	@Override
	public Path getValue() {
		return _path;
	}

	/**
	 * A symbolic link is a leaf, so that the tree never leaves the directory it starts in.
	 */
	@Override
	public List<PathNode> getChildren() {
		if ( !Files.isDirectory( _path, LinkOption.NOFOLLOW_LINKS ) ) {
			return List.of();
		}
		try ( Stream<Path> thePaths = Files.list( _path ) ) {
			return thePaths.sorted( Comparator.comparing( ePath -> ePath.getFileName().toString() ) ).map( PathNode::new ).toList();
		}
		catch ( IOException e ) {
			throw new UncheckedIOException( e );
		}
	}
}
