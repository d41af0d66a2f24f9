/*
 * Referees a BlackOut game on a 6 by 5 grid between an external program, started from the command
 * line, and a user clicking in a Swing window. The constructor starts the process and calls run on
 * the same thread. run alternates turns: even turns read a line "r1 c1 r2 c2" from the process,
 * and odd turns wait until the mouse handler in Vis records the user's move, which is then sent
 * back as "MOVE ...". Both sides go through DoMove, which checks the move and blackens cells. When
 * every cell is black, "GAME" is sent and the process's exit code is checked. The volatile
 * inUserMove flag is the handshake between the game thread and the Swing event thread.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class BlackOutGUI
{
	// for running commands:
	static Process proc;
	/**
	 * The child's standard output is read through procReader, and its standard input is written
	 * through procOutput.
	 */
	InputStream procInput;
	OutputStream procOutput;
	BufferedReader procReader;

	// visualisation-stuff:
	JFrame frame = new JFrame();
	Vis vis = new Vis();

	// stuff that you can change if you want:
	/// The size of the grid:
	final int W=6,H=5;

	/// The margin around black tiles. Can be set to 0. must be >= 0.
	final int margin=3; 

	// BlackOut-board:
	boolean[][] black;
	/**
	 * Cells marked for the red mouse preview; they are separate from the board in black.
	 */
	boolean[][] curmove;

	/**
	 * Set by the game thread and cleared by the event thread once the user's move is applied;
	 * volatile so the polling loop sees the change and the userR1..userC2 values written before
	 * it.
	 */
	volatile boolean inUserMove = false;
	int userR1,userR2,userC1,userC2;
	/**
	 * Counts only newly blackened cells, so the game ends exactly when it reaches H*W.
	 */
	int numBlack = 0;
	public BlackOutGUI(String cmd)
	{
		frame.getContentPane().add(vis);
		black = new boolean[H][W];
		curmove = new boolean[H][W];
		frame.setSize(600,500);
		frame.setVisible(true);
		try {
			proc = Runtime.getRuntime().exec(cmd);
			procOutput = proc.getOutputStream();
			procInput = proc.getInputStream();
			procReader = new BufferedReader(new InputStreamReader(procInput));
			new ErrorReader(proc.getErrorStream()).start();
		}
		catch (Exception e) {e.printStackTrace(); System.exit(1);}
		run();
	}

	public static void main(String[] args) 
	{
		if (args.length!=1) {
			System.out.println("Usage: java -jar BlackOutGUI.jar <solution>");
			System.out.println("I.e.:");
			System.out.println("  java -jar BlackOutGUI.jar ./B");
			System.out.println("  java -jar BlackOutGUI.jar \"java B\"");
			System.out.println("  java -jar BlackOutGUI.jar \"mono B.exe\"");
			return;
		}
		new BlackOutGUI(args[0]);
	}

	/**
	 * Needs exactly four space-separated integers. A non-numeric token, or a null line after the
	 * process closes its output, throws, and run's catch then destroys the process and exits.
	 */
	boolean DoMove(String m) {
		String[] s = m.split(" ");
		if (s.length!=4) return false;
		return DoMove(Integer.valueOf(s[0]),Integer.valueOf(s[1]),Integer.valueOf(s[2]),Integer.valueOf(s[3]));
	}
	boolean DoMove(int r1, int c1,int r2,int c2) {
		return DoMove(r1,c1,r2,c2,true);		
	}
	/**
	 * A move is one row or column segment, 1-based and inclusive, with r1<=r2 and c1<=c2 inside
	 * the grid. For example, 2 1 2 6 blackens all of row 2, while 1 1 2 2 is rejected because both
	 * row and column differ. A finishing move must cover at least one white cell. With finish
	 * false, only curmove is marked for the preview, and white cells are not required.
	 */
	boolean DoMove(int r1, int c1,int r2,int c2, boolean finish)
	{
		if (r1!=r2&&c1!=c2) return false;
		if (r1<1||r2<r1||r2>H) return false;
		if (c1<1||c2<c1||c2>W) return false;
		boolean hasWhite = false;
		for (int i=r1;i<=r2;i++)for (int j=c1;j<=c2;j++)
			if (!black[i-1][j-1]) hasWhite = true;
		if (!hasWhite&&finish) return false;
		for (int i=r1;i<=r2;i++)for (int j=c1;j<=c2;j++)
			if (finish) {
				if (!black[i-1][j-1]) numBlack++;
				black[i-1][j-1] = true;
			}
			else curmove[i-1][j-1] = true;
		draw();
		return true;
	}
	void ResetCurmove()
	{
		for (int i=0;i<H;i++)
			for (int j=0;j<W;j++)
				curmove[i][j] = false;
	}

	/**
	 * Each message ends with a newline and is flushed, so a line-reading child receives it at
	 * once.
	 */
	void WriteString(String s) throws IOException 
	{
		procOutput.write((s+'\n').getBytes());
		procOutput.flush();
	}

	void run()
	{
		try {
			// write "1" telling the submission it's his turn:
			WriteString("1");

			// run down all moves the submission tries to do:
			int turn=0; // even=submission ; odd=player
			while (true) {
				
				// Checked before each turn, so the side that blackens the last cell wins and the
				// other side is never asked to move.
				if (numBlack==H*W) break;
				
				if (turn%2==0) {
					// moves by the submission:
					System.out.println("Getting move from submission...");
					String command = procReader.readLine();
					if (!DoMove(command)) { System.out.println("Invalid move received: "+command); 
					try { proc.destroy(); } catch (Exception e) {e.printStackTrace(); }
					System.exit(1); }
					System.out.println("Received move "+command);
				}
				else {
					// user moves
					System.out.println("Getting move from user...");
					inUserMove = true;
					// Polls every 100 ms until mouseClicked applies a valid move and clears the
					// flag.
					while (inUserMove) {
						try { Thread.sleep(100); } catch (Exception e) {}
					}
					String command = ""+userR1+" "+userC1+" "+userR2+" "+userC2;
					System.out.println("Received move "+command);
					// After the user's winning move, no MOVE is sent; only GAME follows.
					if (numBlack<H*W)
						WriteString("MOVE "+command);
				}
				turn++;
			}
			WriteString("GAME");
			
			// wait for program to finish:
			System.out.println((turn%2==0?"Player":"Submission")+" won, waiting for submission to finish...");
			int exitcode = proc.waitFor();
			if (exitcode!=0) { System.out.println("Non-zero exitcode: "+exitcode); System.exit(1); }
			System.out.println("Submission finished succesfully.");
			// Cleared so that windowClosing does not destroy a process that has already finished.
			proc = null;
		}
		catch (Exception e) { e.printStackTrace(); proc.destroy(); System.exit(1); }
		
	}

	void draw()
	{
		vis.repaint();
		try { Thread.sleep(1); } catch (Exception e) {}
	}

	public class Vis extends JPanel implements MouseListener, WindowListener,MouseMotionListener
	{
		boolean inMouseMove=false;
		int startx,starty;

		/**
		 * Integer division can leave spare pixels at the right and bottom; a click there maps to
		 * index W or H and is ignored.
		 */
		private int tileWidth(){ return this.getWidth()/W; }
		private int tileHeight(){return this.getHeight()/H;}

		@Override
		public void paint(Graphics g)
		{
			// Draws into an off-screen image, then copies it over. A red preview takes priority
			// over black, which takes priority over white, and margin shrinks each tile on every
			// side.
			BufferedImage img = new BufferedImage(this.getWidth(),this.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D gr = img.createGraphics();
			gr.setColor(new Color(238,238,238));
			gr.fillRect(0,0,this.getWidth(),this.getHeight());
			int dx = this.tileWidth();
			int dy = this.tileHeight();
			for (int i=0;i<H;i++)for (int j=0;j<W;j++) {
				if (curmove[i][j]) {
					gr.setColor(Color.RED); 
				}
				else if (black[i][j]) {
					gr.setColor(new Color(68,68,68)); 
				}
				else gr.setColor(Color.WHITE); 
				gr.fillRect(j*dx+margin,i*dy+margin,dx-2*margin,dy-2*margin);
			}
			g.drawImage(img, 0, 0, this.getWidth(),this.getHeight(), null);
		}

		public Vis()
		{
			addMouseListener(this);
			addMouseMotionListener(this);
			frame.addWindowListener(this);
		}
		/**
		 * Two-click selection: the first click sets the anchor cell, and the second click takes
		 * the span between the two cells in 1-based form. For example, anchor column 1 row 0 and
		 * second click column 4 row 0 give 1 2 1 5. The move is applied here with finish true, and
		 * an invalid span ends the program.
		 */
		public void mouseClicked(MouseEvent event) {
			if (!inUserMove) return;
			int xx = event.getX()/this.tileWidth();
			int yy = event.getY()/this.tileHeight();
			if (xx<0||yy<0||xx>=W||yy>=H) return;
			if(inMouseMove) {			
				inMouseMove=false;
				int r1 = Math.min(yy,starty)+1;
				int r2 = Math.max(yy,starty)+1;
				int c1 = Math.min(xx,startx)+1;
				int c2 = Math.max(xx,startx)+1;
				ResetCurmove();
				if (!DoMove(r1,c1,r2,c2)) { 
					System.out.println("Invalid move done: "+r1+" "+c1+" "+r2+" "+c2);
					try { proc.destroy(); } catch (Exception e) {e.printStackTrace(); }
					System.exit(1);
				}
				userR1 = r1; 
				userR2 = r2; 
				userC1 = c1;
				userC2 = c2;
				inUserMove = false;
			}
			else {
				inMouseMove = true;
				startx=xx;
				starty=yy;
			}
		}
		public void mouseEntered(MouseEvent event) {}
		public void mouseExited(MouseEvent event) {}
		public void mousePressed(MouseEvent event) {}
		public void mouseReleased(MouseEvent event) {}
		public void windowActivated(WindowEvent event) {}
		public void windowClosed(WindowEvent event) {}
		public void windowClosing(WindowEvent event) {
			if (proc!=null) {
				try { proc.destroy(); } catch (Exception e) { e.printStackTrace(); }
			}
			System.exit(0); 
		}
		public void windowDeactivated(WindowEvent event) {}
		public void windowDeiconified(WindowEvent event) {}
		public void windowIconified(WindowEvent event) {}
		public void windowOpened(WindowEvent event) {}
		public void mouseDragged(MouseEvent event) {}
		/**
		 * Preview while the anchor is set: the anchor is always shown in red, and the span is
		 * added only if DoMove accepts it; otherwise draw repaints just the anchor.
		 */
		public void mouseMoved(MouseEvent event) 
		{
			if (!inMouseMove) return;
		
			int xx = event.getX()/this.tileWidth();
			int yy = event.getY()/this.tileHeight();
			if (xx<0||yy<0||xx>=W||yy>=H) return;
			int r1 = Math.min(yy,starty)+1;
			int r2 = Math.max(yy,starty)+1;
			int c1 = Math.min(xx,startx)+1;
			int c2 = Math.max(xx,startx)+1;
			ResetCurmove();
			curmove[starty][startx] = true;
			if (!DoMove(r1,c1,r2,c2,false)) draw();
		}
	}
}
