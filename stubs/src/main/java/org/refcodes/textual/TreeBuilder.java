// Stand-in for the REFCODES tree builder, which the registry does not serve at the version this code uses.
package org.refcodes.textual;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

public class TreeBuilder<T, N extends TreeBuilder.Node<T, N>> implements Iterable<String> {

	public interface Node<T, N> {

		T getValue();

		List<N> getChildren();
	}

	private final N _root;
	private Function<T, String> _textProvider = String::valueOf;

	public TreeBuilder( N aRoot ) {
		_root = aRoot;
	}

	public TreeBuilder<T, N> withTextProvider( Function<T, String> aTextProvider ) {
		_textProvider = aTextProvider;
		return this;
	}

	@Override
	public Iterator<String> iterator() {
		final List<String> theLines = new ArrayList<>();
		theLines.add( _textProvider.apply( _root.getValue() ) );
		addChildren( _root, "", theLines );
		return theLines.iterator();
	}

	private void addChildren( N aNode, String aPrefix, List<String> aLines ) {
		final List<N> theChildren = aNode.getChildren();
		for ( int i = 0; i < theChildren.size(); i++ ) {
			final boolean isLast = i == theChildren.size() - 1;
			aLines.add( aPrefix + ( isLast ? "└── " : "├── " ) + _textProvider.apply( theChildren.get( i ).getValue() ) );
			addChildren( theChildren.get( i ), aPrefix + ( isLast ? "    " : "│   " ), aLines );
		}
	}
}
