import java.io.IOException;
import java.io.InputStream;

/**
 * Copies the submission's error stream to standard error as it arrives, until the stream ends,
 * so its messages are seen and its pipe never fills up.
 */
public class ErrorReader extends Thread
{
	InputStream error;

	public ErrorReader(InputStream error)
	{
		this.error = error;
	}

	@Override
	public void run()
	{
		byte[] buf = new byte[1024];
		try {
			int n;
			while ((n=error.read(buf))!=-1) {
				System.err.write(buf,0,n);
				System.err.flush();
			}
		}
		catch (IOException e) {e.printStackTrace();}
	}
}
