/*
 * Passes each dispatched event to the listener given at construction and drops it when that
 * listener is null. Its public methods hand parse, value and path work to inherited members.
 */
package EvneRel;

class ListeningNode extends BaseNode 
{

	private NodeListener listener;
	


	public ListeningNode(Object source, Object rootName, NodeListener aListener) {
		super(source, rootName);
		this.listener = aListener;
	}

	@Override
	protected void dispatchEvent(NodeEvent event) {
		if (listener != null)
			listener.onEvent(event);
	}

	public void setRawValue(String value) {
		setRawValueInternal(value);
	}

	public void replaceWithParsed(String rawValue) {
		// The raw value is parsed into a new node before clear() runs, so a failing parse leaves
		// the existing children untouched.
		ParsedNode parsed = new ParsedNode();
		parse(rawValue, parsed);
		getChildren().clear();
		getChildren().add(parsed);
		finishParse(rawValue);
	}

	public boolean tryParse(String rawValue) {
		// Only StreamException turns into false. In both outcomes the parsed node is thrown away
		// and the children are not touched.
		ParsedNode parsed = new ParsedNode();
		try {
			parse(rawValue, parsed);
		} catch (StreamException ex) {
			return false;
		}
		return true;
	}

	public void removeAllMatching(String matches) {
		do 
		{
			removeOne(matches);
		} while (countMatching(getMatches()) > 0);
	}

	public void detachNode(String path) {
		detachInternal(path);
	}

	public void setValue(String value) {
		setRawValue(value);
	}

	public void addPathEntry(String path, String siblingName) {
		PathBuilder pb = new PathBuilder();
		pb.setPath(path);
		pb.truncate(0, pb.lastIndexOf('/') + 1);
		pb.append(siblingName);
		addPathInternal(path, pb.build());

	}

	public void removeNode(String path) {
		removeInternal(path);
	}

	public void appendChild(String path, String name) {
		appendInternal(path, name);
	}
}
