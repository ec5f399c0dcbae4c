/*
 * Builds a small Swing window where the user picks or types an "IP:Port" address and an optional
 * password, then tries to connect and, on success, hands the connection to the main view and
 * closes this window. main creates all widgets into static fields, so main must run before any
 * listener or initiateConnection touches them. Known addresses come from user Preferences slots
 * "adress0" to "adress9" and are written back after a successful connect. In applet mode paint
 * triggers main once, Preferences are skipped and the address box is locked to the "ip" parameter.
 */
package de.pelbero;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class StartDialog extends JApplet{
	private static final long serialVersionUID = 1L;

	JPanel p;
	
	static JFrame frame;
	
	static JComboBox<String> addressBox;
	static JTextField pw_text;
	/**
	 * Filled by checkText and read right afterwards by initiateConnection, so the two calls must
	 * stay in that order.
	 */
	static int port;
	private static String Port;
	private static String IP;
	static ArrayList<String> adresses = new ArrayList<String>();
	private static Color originalTextFieldColor;
	/**
	 * Placeholder shown greyed in the password field; initiateConnection treats it like an empty
	 * password.
	 */
	static String optional = "<optional>";
	
	static Preferences prefs;
	
	
	static boolean isApplet = false;
	static String ip_parameter;
	static boolean isDisplayed = false;
	  public static void main(String[] args) {
    
    // Applet runs leave prefs null, so every Preferences access below is guarded by the same
    // isApplet check.
    if(!isApplet)prefs = Preferences.userRoot();
    frame = new JFrame("RemoDroid");
    if(!isApplet)frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

    JPanel p = new JPanel();
    JLabel l = new JLabel("IP:Port      ");
    JLabel pl=new JLabel("Password");
    addressBox= new JComboBox<String>();
    fillAdresses();
    for (String s:adresses) addressBox.addItem(s);
    // Selects the last loaded entry, which is the most recently added slot because add_IP_Address
    // fills the first free one.
    addressBox.setSelectedItem(adresses.get(adresses.size()-1));
    addressBox.setEditable(true);
    addressBox.setPreferredSize(new Dimension(168,23));
   
    addressBox.getEditor().getEditorComponent().addKeyListener(addressKeyListener);
    
    if(isApplet){
    		addressBox.setEnabled(false);
    		if(ip_parameter!=null){
    			addressBox.setSelectedItem(ip_parameter);
    		}
    }
    pw_text = new JTextField(optional);
    
    pw_text.setForeground(Color.GRAY);
    pw_text.setColumns(15);
    pw_text.getDocument().addDocumentListener(dl);
    pw_text.addKeyListener(passwordKeyListener);
    pw_text.addMouseListener(mouselistener);
    // Saved so the red error markings set by initiateConnection can be undone by the listeners.
    originalTextFieldColor=pw_text.getBackground();

    JButton bConnect = new JButton("Connect");


    bConnect.addActionListener(new ActionListener(){
		@Override
		public void actionPerformed(ActionEvent evt) {
			initiateConnection();
		}
    });
   
    
    p.add(l);
    p.add(addressBox);
    p.add(pl);
    p.add(pw_text);
    p.add(bConnect);

    frame.add(p, BorderLayout.CENTER);
  
    frame.setSize(250, 118);
    if(!isApplet)frame.setLocation(prefs.getInt("posX", 500), prefs.getInt("posY", 50));
    else frame.setLocation(500, 50);
   
    frame.setResizable(false);
    frame.setVisible(true);
  }
	  
	/**
	 * Stops at the first missing slot, so a gap hides later slots; with nothing loaded the box
	 * still gets one default entry, which main relies on when it reads the last element.
	 */
	static void fillAdresses(){
		if(!isApplet){
			for(int i=0; i<10; i++){
				String adress=prefs.get("adress"+i, "empty");
				if(adress.equals("empty")){
					break;
				}
				adresses.add(adress);
			}
		}
		if(adresses.isEmpty()){
			adresses.add("192.168.178.24:8080");
		}
	}
	
	
	static boolean checkText(String str){
		if(!str.contains(":")&&str.length()<5){
			return false;
		}
		try{
			String[] strArray=str.split("\\:");
			IP=strArray[0];
			Port=strArray[1];
			port=Integer.parseInt(Port);
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Stores the address in the first empty slot unless an identical one appears earlier; when all
	 * ten slots hold other addresses nothing is saved.
	 */
	public static void add_IP_Address(String address){
		if(address==null){
			return;
		}
		if(address.length()<5)return;
		if(!isApplet){
			try{
				for(int i=0; i<10; i++){
					String adress=prefs.get("adress"+i, "empty");
					if(adress.equals("empty")){
						prefs.put("adress"+i, address);prefs.flush();
						return;
					}
					if(adress.equals(address)){
						return;
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public static void displayView(ConnectionHandler ch){
		StandAloneApp main=new StandAloneApp(ch);
		main.drawLayout();
	    frame.dispose();
	}
	
	/**
	 * A parse or connect failure marks the address box red; a connection that is not fully set up
	 * after init2Server is closed and marks the password field red instead.
	 */
	static void initiateConnection(){
		if(checkText(addressBox.getSelectedItem().toString())){
			String pw_str=pw_text.getText();
			ConnectionHandler ch;
			// The password variant is used only for a non-empty text that is not exactly the
			// placeholder.
			if(!(pw_str.length()<1||pw_str.equals(optional))){
			 ch=new ConnectionHandler(IP, port, pw_str);
			}else{
			 ch=new ConnectionHandler(IP, port);
			}
			if(ch.connect()){
				ch.init2Server();
				// The address is remembered as soon as connect succeeds, before the full handshake
				// is confirmed.
				add_IP_Address(addressBox.getSelectedItem().toString());
				ch.wait(2000);
				if(ch.isFullyConnected())displayView(ch);
				else{
					ch.closeServerConnection();
					pw_text.setBackground(Color.RED);
				}
			}else{
				addressBox.setBackground(Color.RED);
			}
			
		}else{
			addressBox.setBackground(Color.RED);
		}
	}
	
	static KeyListener addressKeyListener=new KeyListener(){

		@Override
		public void keyTyped(KeyEvent arg0) {
			addressBox.setBackground(originalTextFieldColor);
		}

		@Override
		public void keyReleased(KeyEvent arg0) {
			addressBox.setBackground(originalTextFieldColor);
		}

		@Override
		public void keyPressed(KeyEvent key) {
			addressBox.setBackground(originalTextFieldColor);
			// Enter in either field starts the same connection attempt as the Connect button.
			if((key.getKeyCode()==KeyEvent.VK_ENTER)){
				StartDialog.initiateConnection();
			}
		}
		
	};
	
	static KeyListener passwordKeyListener=new KeyListener(){
													
			@Override
			public void keyTyped(KeyEvent arg0) {													
			}

			@Override
			public void keyReleased(KeyEvent arg0) {													
			}

			@Override
			public void keyPressed(KeyEvent key) {
				pw_text.setForeground(Color.BLACK);
				String pw_str=pw_text.getText();
				// The first key press strips the placeholder so the typed character lands in an
				// otherwise empty field.
				if((pw_str).contains(optional)){
					pw_str=pw_str.replace(optional, "");
					System.out.println(pw_str);
					pw_text.setText(pw_str);
				}
				if(key.getKeyCode()==KeyEvent.VK_ENTER){
					StartDialog.initiateConnection();
				}
			}
	};
	        
	
	/**
	 * Any edit to the password text clears the red markings left by a failed attempt.
	 */
	static DocumentListener dl = new DocumentListener() {

		@Override
		public void changedUpdate(DocumentEvent arg0) {
			addressBox.setForeground(originalTextFieldColor);
			pw_text.setBackground(originalTextFieldColor);
		}

		@Override
		public void insertUpdate(DocumentEvent arg0) {
			addressBox.setBackground(originalTextFieldColor);
			pw_text.setBackground(originalTextFieldColor);
		}

		@Override
		public void removeUpdate(DocumentEvent arg0) {
			addressBox.setBackground(originalTextFieldColor);
			pw_text.setBackground(originalTextFieldColor);
		}

	};
	
	static MouseListener mouselistener=new MouseListener(){

		@Override
		public void mouseClicked(MouseEvent e) {
			String pw_str=pw_text.getText();
			if((pw_str).contains(optional)){
				pw_str=pw_str.replace(optional, "");
				System.out.println(pw_str);
				pw_text.setText(pw_str);
			}
		}

		@Override
		public void mouseEntered(MouseEvent arg0) {
		}

		@Override
		public void mouseExited(MouseEvent arg0) {
		}

		@Override
		public void mousePressed(MouseEvent arg0) {
		}

		@Override
		public void mouseReleased(MouseEvent arg0) {
		}
		
	};


	@Override
	public void update (Graphics g){
		// Repaint requests go straight to paint, so the one-time launch below also runs on update
		// calls.
		paint(g);
	}

	// When run as an applet, the dialog is opened once on the first paint
	@Override
	public void paint(Graphics g) {
		// Set before main so main and fillAdresses skip Preferences and the exit-on-close setting.
		isApplet=true;
		if(!isDisplayed){
			ip_parameter=getParameter("ip");
		    main(null);
			isDisplayed=true;
		}
	}


}
