package owg.shallowserializer;

public interface TerminationCondition<T>{

	/**
	 * This method gets called by
	 * {@link ShallowSerializer#read(java.io.Reader, Object, TerminationCondition)} after
	 * <b>processing</b> a line in the stream. If it returns true, then the reading process
	 * will terminate. Otherwise, the reading process will continue by reading the next line in
	 * the stream.
	 * @param s is a deserialization state object that can be used for determining whether the reading
	 * process should be terminated
	 * @return A boolean that determines whether the reading process should be terminated.
	 * {@code true}: the reading process will terminate. {@code false}: the reading process will
	 * continue
	 */
	public boolean terminate(DeserializerState<? extends T> s);
}
