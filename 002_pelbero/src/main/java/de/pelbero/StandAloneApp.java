/*
 * A window showing the device's screen pictures and forwarding input to it through a
 * ConnectionHandler. The handler's receiver thread calls newImage with picture bytes; newImage
 * decodes them into the static img and repaints, and paint draws a rotated copy stretched over the
 * component. Mouse positions are scaled to 0 to 1000 and remapped through the current rotation
 * before being sent as touch events, and the buttons send key codes. Window position, size and the
 * chosen scale are stored in Preferences unless StartDialog.isApplet is set. drawLayout must run
 * before newImage or connectionIsClosed, because those use the frame, panels and buttons it
 * creates.
 */
package de.pelbero;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class StandAloneApp extends JApplet implements ActionListener,
		MouseListener, MouseMotionListener, ItemListener {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Throttles dragging: only every eighth drag event is sent to the device.
	 */
	int dragCounter =0;
	
	int width;
	int height;
	
	/**
	 * Static and written by the receiver thread while paint reads it, so it is shared by every
	 * window instance.
	 */
	static Image img;
	
	ConnectionHandler ch;
	
	public static Frame f;
	public Preferences prefs;
	
	JButton bBack, bHome, bMenu, bDisconnect, bRotate;
	
	String outputText = "No Image";
	String ip;
	int port;
	
	/**
	 * The middle entry, 75%, is the default wherever no saved choice exists.
	 */
	String[] scales = { "100%", "75%", "50%"};

	JPanel panel_down, panel_up;
	
	int rotation = 0;	//number of 90° rotations (0-3)

	static Thread waitThread = new Thread();
	
	public StandAloneApp() {
	}
	/**
	 * prefs stays null in applet mode; every use of it is guarded by the same isApplet check.
	 */
	public StandAloneApp(ConnectionHandler ch){
		if(!StartDialog.isApplet){
			prefs =Preferences.userRoot();
		}
		
		this.ch = ch;
		
		ip = this.ch.ip;
		port = this.ch.port;
	}
	public void drawLayout(){
		
		setLayout(new BorderLayout());

		f = new Frame();
		f.add(this, BorderLayout.CENTER);
		f.setSize(150, 300);
		if(!StartDialog.isApplet){
			// Restores the last saved position, falling back to (150, 50).
			f.setLocation(prefs.getInt("posX", 150),prefs.getInt("posY", 50));
		} else { f.setLocation(150, 50); }
		
		f.setVisible(true);
		f.setTitle("RemoDroid Connected to: "+ch.getServerIP());
		f.setResizable(false);
		
		panel_down = new JPanel();
		panel_up = new JPanel();

		bBack = new JButton("Back");
		bBack.addActionListener(this);
		bHome = new JButton("Home");
		bHome.addActionListener(this);
		bMenu = new JButton("Menu");
		bMenu.addActionListener(this);
		bDisconnect = new JButton("Disconnect");
		bDisconnect.addActionListener(this);
		bRotate = new JButton("Rotate");
		bRotate.addActionListener(this);
		
		
		JComboBox<String> scaleBox = new JComboBox<String>();
		for (String s : scales) {
			scaleBox.addItem(s);
		}
		scaleBox.addItemListener(this);
		if(!StartDialog.isApplet){
			// Selecting here fires itemStateChanged, which resizes the frame only if a picture
			// already exists.
			scaleBox.setSelectedItem(prefs.get("resolution", scales[1]));
		} else {
			scaleBox.setSelectedItem(scales[1]);
		}

		panel_down.setLayout(new GridLayout(1, 5));
		panel_down.add(bBack);
		panel_down.add(bHome);
		panel_down.add(bMenu);
		
		panel_up.setLayout(new GridLayout(1, 5));
		panel_up.add(bDisconnect);
		panel_up.add(bRotate);
		panel_up.add(scaleBox);

		panel_up.setOpaque(true);
		panel_down.setOpaque(true);
		
		f.add(panel_up,BorderLayout.NORTH);
		f.add(panel_down,BorderLayout.SOUTH);

		f.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Tells the server to stop before the process exits.
				ch.closeServerConnection();
				super.windowClosing(e);
				System.exit(0);
			}
		
		});
				
		f.setMaximizedBounds(null);
		addHierarchyBoundsListener(new HierarchyBoundsListener() {
			
			@Override
			public void ancestorResized(HierarchyEvent event) {
				width= event.getChanged().getWidth();
				height = event.getChanged().getHeight();
				
				if(!StartDialog.isApplet){
					prefs.putInt("sizeX",width);
					prefs.putInt("sizeY",height);
					try {
						prefs.flush();
					} catch (BackingStoreException e) {
						e.printStackTrace();
					}
				}
			
			}
			
			@Override
			public void ancestorMoved(HierarchyEvent event) {
				if(!StartDialog.isApplet){
				prefs.putInt("posX", event.getChanged().getX());
				prefs.putInt("posY", event.getChanged().getY());
				try {
					prefs.flush();
				} catch (BackingStoreException e) {
					e.printStackTrace();
				}
				}
			}
		});
		
		addMouseListener(this);
		addMouseMotionListener(this);
		ch.initApplet(this);
	}

	@Override
	//overriding to disable flickering when painting image
	public void update(Graphics g) {
			paint(g);
		//disable clearing with background color
	}

	
	@Override
	public void paint(Graphics g){
	
		// The picture as it is now: the receiver may replace or clear it meanwhile, and a rotated
		// copy is only drawn, so every repaint starts from the picture as it came.
		Image img = StandAloneApp.img;
		if(img!= null){
			Graphics2D g2d = (Graphics2D) g;
			
			//TODO extract actual rotation from image and keep it
			
			//rotate image
			if(rotation!=0){
				if(rotation ==1 ){
					img = rotate90Left(img);
				}else if(rotation  == 2){
					img = rotate180Left(img);
				} else if (rotation == 3){
					img = rotate270Left(img);
				}
				
			}
			
			// Stretched to the component size, so the picture's proportions depend on the frame
			// size set by setFrameSize, the scale box and rotation.
			g2d.drawImage(img, 0, 0, this.getWidth(), this.getHeight() , this);
			
		} else {
			g.clearRect(0, 0, getWidth(), height);
			g.drawString(outputText, 20, 20);

		}
	}
	//	----------------rotation methods----------------
	public BufferedImage rotate90Left(Image i) {
	    // Copies the picture into an ARGB buffer so its pixels can be read, then moves pixel (tx,
	    // ty) to (ty, x-1-tx) in a y by x image; in a 4x2 picture the top-left pixel (0,0) goes to
	    // (0,3), the bottom-left corner, which is a quarter turn counterclockwise.
	    final BufferedImage image = new BufferedImage(i.getWidth(null),
	            i.getHeight(null),BufferedImage.TYPE_INT_ARGB);
	    final Graphics2D g = image.createGraphics();

	    g.drawImage(i,null,null);
	    
	    final int x = image.getWidth();
	    final int y = image.getHeight();
	    final BufferedImage Flip = new BufferedImage(y,x,image.getType());
	    for(int tx =0; tx < x; tx++) {
	        for(int ty =y-1; ty >=0; ty--) {
	            Flip.setRGB(ty,x-1-tx, image.getRGB(tx,ty));
	 
	        }
	    }
	    return Flip;
	}
	/**
	 * Moves pixel (tx, ty) to (x-1-tx, y-1-ty), same size; in a 4x2 picture (0,0) goes to (3,1).
	 */
	public BufferedImage rotate180Left(Image i) {
	    final BufferedImage image = new BufferedImage(i.getWidth(null),
	            i.getHeight(null),BufferedImage.TYPE_INT_ARGB);
	    final Graphics2D g = image.createGraphics();

	    g.drawImage(i,null,null);
	    
	    final int x = image.getWidth();
	    final int y = image.getHeight();
	    final BufferedImage Flip = new BufferedImage(x,y,image.getType());
	    for(int tx =0; tx < x; tx++) {
	        for(int ty =0; ty <y; ty++) {
	            Flip.setRGB(x-1-tx,y-1-ty, image.getRGB(tx,ty));
	 
	        }
	    }
	    return Flip;
	}
	/**
	 * Moves pixel (tx, ty) to (y-1-ty, tx); in a 4x2 picture (0,0) goes to (1,0), the top-right
	 * corner of the 2x4 result, a quarter turn clockwise.
	 */
	public BufferedImage rotate270Left(Image i) {
	    final BufferedImage image = new BufferedImage(i.getWidth(null),
	            i.getHeight(null),BufferedImage.TYPE_INT_ARGB);
	    final Graphics2D g = image.createGraphics();

	    g.drawImage(i,null,null);
	    
	    final int x = image.getWidth();
	    final int y = image.getHeight();
	    final BufferedImage Flip = new BufferedImage(y,x,image.getType());
	    for(int tx =0; tx < x; tx++) {
	        for(int ty =y-1; ty >=0; ty--) {
	            Flip.setRGB(y-1-ty,tx, image.getRGB(tx,ty));
	 
	        }
	    }
	    return Flip;
	}
	
	public void newImage(byte[] pic) {
		// The first picture, or any picture while the component is still no taller than its
		// starting frame height of 300, also resizes the frame to fit; later pictures are only
		// decoded.
		if (img ==null || this.getHeight() < 301 ) {
			setFrameSize(pic);
		} else 	if(pic== null){
			img = null;
		} else {
			img = new ImageIcon(pic).getImage();
		}

		repaint();
	}

	/**
	 * Sizes the frame to the scaled picture plus twice the bottom panel height for the two button
	 * rows; a 480x800 picture at 75% with 40-pixel panels gives a 360x680 frame. The scale comes
	 * from the saved preference, which itemStateChanged keeps in step with the box, and is always
	 * 75% in applet mode.
	 */
	void setFrameSize(byte[]pic) {
		img = new ImageIcon(pic).getImage();
		int iHeight = img.getHeight(null);
		int iWidth = img.getWidth(null);
		
		String res = scales[1];
		if(!StartDialog.isApplet){
			res = prefs.get("resolution", scales[1]);
		}
		
		
		System.out.println("Image " + iHeight + "  " + iWidth + " " + res);
		if (res.equals(scales[0])) {
			f.setSize(iWidth, iHeight+2*panel_down.getHeight());
		} else if (res.equals(scales[1])) {
			f.setSize((int) Math.round(iWidth * 0.75), (int) Math.round(iHeight* 0.75)+2*panel_down.getHeight());
		} else if (res.equals(scales[2])) {
			f.setSize((int) Math.round(iWidth * 0.5), (int) Math.round(iHeight* 0.5)+2*panel_down.getHeight());
		}
	
	}
	
	/**
	 * Clearing img makes paint show outputText, and the rotation is reset so that the next picture
	 * and touch mapping start unrotated.
	 */
	public void connectionIsClosed() {
		img = null;
		outputText = "Connection closed";
		bDisconnect.setText("Connect");
		bRotate.setText("Rotate");
		rotation = 0;
		repaint();
	}
	

	@Override
	public void actionPerformed(ActionEvent e) {

		JButton button = (JButton) e.getSource();
		if (button == bBack) {
			ch.sendKeyboardEvent(158);	// back key
		} else if (button == bHome) {
			ch.sendKeyboardEvent(102);	// home key
		} else if (button == bMenu) {
			ch.sendKeyboardEvent(139);	// menu key
		} else if (button == bDisconnect) {
			
			System.out.println("discon");
			
			// closeServerConnection calls connectionIsClosed on this window, which relabels the
			// button to Connect.
			if (ch.isConnected()) {
				ch.closeServerConnection();
			} else {
				
				// A fresh handler is built for each reconnect from the stored ip and port, and it
				// only replaces ch after the device reports being fully established within the
				// 1000 ms wait.
				ConnectionHandler con = new ConnectionHandler(ip, port);
				System.out.println("connect");
				if (con.connect()) {
					con.init2Server();
					con.wait(1000);
					
					if (con.isFullyConnected()) {
						ch = con;
						ch.initApplet(this);
						button.setText("Disconnect");

					} else {
						System.out.println("can not connect 2");
						con.closeServerConnection();
						button.setText("Connect");
					}
				} else {
					System.out.println("can not connect 1");
					button.setText("Connect");
				}

			}
		} else if (button == bRotate) {
			// Cycles 0, 1, 2, 3 and back to 0.
			rotation = (++rotation)%4;
			
			changeFrameBasedonRotation();
			
			if(rotation==0){
				bRotate.setText("Rotate (0°)");
			} else if (rotation ==1){
			bRotate.setText("Rotate (90°)");
			}	else if (rotation ==2){
			bRotate.setText("Rotate (180°)");
			}	else if (rotation ==3){
			bRotate.setText("Rotate (270°)");
			}
		}
	}

	void changeFrameBasedonRotation(){
		// Swaps the width and height of the picture area while keeping room for the panels: a
		// 360x680 frame with 40-pixel panels has a 360x600 area and becomes 600x440, which leaves
		// a 600x360 area.
		f.setSize(f.getHeight() -2*panel_down.getHeight() ,f.getWidth() +2*panel_down.getHeight());
	}
	
	@Override
	public void mouseClicked(MouseEvent e) {

	}

	@Override
	public void mouseEntered(MouseEvent e) {

	}

	@Override
	public void mouseExited(MouseEvent e) {

	}

	@Override
	public void mousePressed(MouseEvent evt) {
		// Compares the modifiers for equality, so a press with a modifier key such as Shift held
		// matches no branch and is ignored.
		if(evt.getModifiers()== MouseEvent.BUTTON1_MASK){
		
		// The division is integer, so Math.round receives an already truncated value; x 180 in a
		// 360-wide component gives 500.
		int _x = Math.round((evt.getX() * 1000) / getWidth());
		int _y = Math.round((evt.getY() * 1000) / getHeight());
		sendRotatedMouseEvent(1, _x, _y);	
		} else if(evt.getModifiers()== MouseEvent.BUTTON2_MASK){
			ch.sendKeyboardEvent(139);	// menu key
		} else if(evt.getModifiers() == MouseEvent.BUTTON3_MASK){
			ch.sendKeyboardEvent(158);	// back key
		}
	}

	@Override
	public void mouseReleased(MouseEvent evt) {
		if(evt.getModifiers()== MouseEvent.BUTTON1_MASK){

			
		int _x = Math.round(evt.getX() * 1000 / getWidth());
		int _y = Math.round(evt.getY() * 1000 / getHeight());

		sendRotatedMouseEvent(0,_x,_y);
		}
	}

	
	@Override
	public void mouseDragged(MouseEvent e) {
		// Post-increment sends the first drag event and then every eighth; the counter is never
		// reset, so the pattern carries over from one drag to the next.
		if((dragCounter++%8) ==0){
		int _x = Math.round((e.getX() * 1000) / getWidth());
		int _y = Math.round((e.getY() * 1000) / getHeight());
		sendRotatedMouseEvent(1,_x,_y);
		}
	}
	
	/**
	 * @param type
	 * @param x from 0 to 1000
	 * @param y from 0 to 1000
	 */
	void sendRotatedMouseEvent(int type, int x, int y){
		System.out.println("x: "+x+" y: "+y);
		if(rotation == 0){
			ch.sendTouchEvent(type, x, y);
		}else if(rotation == 1){
			ch.sendTouchEvent(type, 1000 -y, x);
		} else if(rotation == 2){
			ch.sendTouchEvent(type, 1000-x, 1000-y);
		} else if(rotation == 3){
			ch.sendTouchEvent(type, y, 1000 -x);
		}
	}
	
	@Override
	public void mouseMoved(MouseEvent e) {

	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Without a picture a new choice neither resizes the frame nor gets saved.
		if(img != null){
		JComboBox<String> selectedChoice = (JComboBox<String>) e.getSource();
		// The unrotated picture size is used, so after a 90 or 270 degree rotation the frame takes
		// the unrotated proportions again.
		int iHeight = img.getHeight(null);
		int iWidth = img.getWidth(null);
		if (selectedChoice.getSelectedItem().equals(scales[0])) {
			f.setSize(iWidth, iHeight+2*panel_down.getHeight());

			if(!StartDialog.isApplet){
				prefs.put("resolution", scales[0]);
			}
		} else if (selectedChoice.getSelectedItem().equals(scales[1])) {
			f.setSize((int) Math.round(iWidth * 0.75), (int) Math.round(iHeight* 0.75)+2*panel_down.getHeight());
			
			if(!StartDialog.isApplet){
				prefs.put("resolution", scales[1]);
			}
		} else if (selectedChoice.getSelectedItem().equals(scales[2])) {
			f.setSize((int) Math.round(iWidth * 0.5), (int) Math.round(iHeight* 0.5)+2*panel_down.getHeight());
			if(!StartDialog.isApplet){
				prefs.put("resolution", scales[2]);
			}
		}

		try {
			if(!StartDialog.isApplet){
				// Written to the backing store right away, so the choice survives an exit through
				// System.exit.
				prefs.flush();
			}
		} catch (BackingStoreException e1) {
			e1.printStackTrace();
		}
		}
	}

}
