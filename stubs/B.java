// Stand-in for a contestant's submission, which cannot be had here. Run as "java stubs/B.java".
// It keeps its own 5x6 board from its own moves and the MOVE lines, answers "1" and each "MOVE"
// by blackening the first white tile, tells each move on standard error and exits with 0 on "GAME".
import java.io.BufferedReader;
import java.io.InputStreamReader;

public class B
{
	static boolean[][] black = new boolean[5][6];

	static void mark(int r1, int c1, int r2, int c2)
	{
		for (int i=r1;i<=r2;i++)for (int j=c1;j<=c2;j++)
			black[i-1][j-1] = true;
	}

	public static void main(String[] args) throws Exception
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line=in.readLine())!=null) {
			if (line.equals("GAME")) System.exit(0);
			if (line.startsWith("MOVE ")) {
				String[] s = line.substring(5).split(" ");
				mark(Integer.parseInt(s[0]),Integer.parseInt(s[1]),Integer.parseInt(s[2]),Integer.parseInt(s[3]));
			}
			search:
			for (int i=1;i<=5;i++)for (int j=1;j<=6;j++)
				if (!black[i-1][j-1]) {
					mark(i,j,i,j);
					System.err.println("B blackens "+i+" "+j);
					System.out.println(i+" "+j+" "+i+" "+j);
					break search;
				}
		}
	}
}
