package app.mpd;

/**
 * A ResponseCallback that carries the caller's values into onSuccess and onError, so callers need
 * no captured final locals; they read them back with casts. Like ValueRunnable, the one-value
 * constructor puts its value in both value and first, the two- and three-value constructors fill
 * first, second and third and leave value null. Unset slots are null.
 */
public abstract class DataCallback<T> implements ResponseCallback<T> {
	public Object value;
	public Object first;
	public Object second;
	public Object third;

	public DataCallback() {
	}

	public DataCallback(Object value) {
		this.value = value;
		this.first = value;
	}

	public DataCallback(Object first, Object second) {
		this.first = first;
		this.second = second;
	}

	public DataCallback(Object first, Object second, Object third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
