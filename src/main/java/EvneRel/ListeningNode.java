package EvneRel;

/**
 * Forwards node events to the listener given at construction; with a null listener they are
 * dropped.
 */
class ListeningNode extends BaseNode 
{

	private NodeListener listener;
	


	public ListeningNode(Object s, Object sel, NodeListener aListener) {
		super(s, sel);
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
		try{
			ParsedNode vipEvent = new ParsedNode();
			parse(rawValue, vipEvent);
			// Children are replaced only after parse succeeds. On failure they stay as they were
			// and finishParse is not reached.
			getChildren().clear();
			getChildren().add(vipEvent);
		}catch (Throwable ex)
		{
		throw ex;
		}
		finishParse(rawValue);
	}

	public boolean tryParse(String rawValue) {
		ParsedNode vipEvent = new ParsedNode();
		boolean bool = false;
		// Only StreamException maps to false; other exceptions propagate, and the parsed result is
		// discarded.
		try {
			parse(rawValue, vipEvent);
			bool = true;
		} catch (StreamException ex) {
			bool = false;
			return bool;
		}
		return bool;
	}

	public void removeAllMatching(String matches) {
		do 
		{
			// removeOne runs at least once, even when nothing matches.
			removeOne(matches);
		} while (countMatching(getMatches()) > 0);
	}

	public void detachNode(String path) {
		detachInternal(path);
	}

	public void setValue(String path) {
		setRawValue(path);
	}

	public void addPathEntry(String p1, String p2) {
		PathBuilder pb = new PathBuilder();
		pb.setPath(p1);
		pb.truncate(0, pb.lastIndexOf('/') + 1);
		pb.append(p2);
		addPathInternal(p1, pb.build());

	}

	public void removeNode(String path) {
		removeInternal(path);
	}

	public void appendChild(String p1, String p2) {
		appendInternal(p1, p2);
	}
}
