/*
 * Builds a modal, always-on-top, fixed-size "Sobre..." dialog entirely in the constructor, with
 * every component placed by absolute bounds. A header shows the plugin name and the version with
 * the build date, two read-only fields show the licensee name and the contract number, and a
 * bottom bar holds a close button and a clickable website label. The licensee name is read once
 * from ApiLicense.getLicense() at construction, so later licence changes do not reach an already
 * built dialog. Closing by the window frame or by the button disposes the dialog.
 */
package net.alrito.api.utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.alrito.api.licensing.ApiLicense;

/**
 * Janela de exibição dos dados de agradecimento/"Sobre...".
 *
 */
public class AboutDialog extends JDialog {

	private static final long serialVersionUID = -2703703170901714935L;
	
	private JTextField txtClientes;
	private JTextField txtContrato;
	
	/** Self-Reference form usage inside anonymous inner classes code. */
	private JDialog self;
	
	//constantes para as configurações visuais 
	private final int WIDTH  = 364;
	private final int HEIGHT = 239;
		
	/**
	 * Inicializador da caixa de diálogo "Sobre..."
	 * @param pluginName Nome do plugin.
	 * @param pluginVersion Versão do plugin
	 * @param pluginBuild	Data do build do plugin
	 * @param contractNumber	Número do contrato
	 */
	public AboutDialog(String pluginName, String pluginVersion, Date pluginBuild, String contractNumber) {
		// Kept so the componentShown listener can reach the dialog, since inside an anonymous
		// class this refers to the adapter.
		self = this;
		
		setDefaultCloseOperation(javax.swing.JDialog.DISPOSE_ON_CLOSE);
		setTitle("Sobre...");
		// Being modal, setVisible(true) blocks the caller until the dialog is disposed.
		setModal(true);
		setAlwaysOnTop(true);
		setResizable(false);
		
		setSize(WIDTH, HEIGHT); 
		
		// With a null layout each child must get setBounds, or it has zero size and does not
		// appear.
		getContentPane().setLayout(null);
	
		JPanel panel1 = new JPanel();
		panel1.setBounds(0, 0, 348, 50);
		panel1.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(panel1);
		panel1.setLayout(new BorderLayout(0, 0));
		
		JLabel lblPluginName = new JLabel(pluginName);
		lblPluginName.setFont(new Font("Tahoma", Font.BOLD, 14));
		lblPluginName.setHorizontalAlignment(SwingConstants.CENTER);
		panel1.add(lblPluginName, BorderLayout.NORTH);
		
		// Formats the build date as day/month/four-digit year, placed in parentheses after the
		// version string.
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		JLabel lblVersion = new JLabel(String.format("Versão: %s (%s)", pluginVersion, df.format(pluginBuild)));
		lblVersion.setHorizontalAlignment(SwingConstants.CENTER);
		panel1.add(lblVersion, BorderLayout.CENTER);
		
		JPanel panel2 = new JPanel();
		panel2.setBounds(0, 168, 348, 33);
		getContentPane().add(panel2);
		panel2.setLayout(new BorderLayout(0, 0));
		
		//botão fechar
		
		JPanel panel6 = new JPanel();
		panel6.setBorder(new EmptyBorder(5, 5, 5, 5));
		panel2.add(panel6, BorderLayout.EAST);
		panel6.setLayout(new BorderLayout(5, 5));

		JButton btnFechar = new JButton("Fechar");
		
		btnFechar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Resolves to the enclosing dialog's dispose, because ActionListener has no such
				// method.
				dispose();
			}
		});
		panel6.add(btnFechar, BorderLayout.EAST);
		
		//link para site
		
		JLabel lblWebsite = new JLabel("http://www.vendor.example/");
		panel2.add(lblWebsite, BorderLayout.CENTER);
		lblWebsite.setForeground(Color.BLUE);
		lblWebsite.setHorizontalAlignment(SwingConstants.CENTER);
		lblWebsite.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				try {
					// Opens the address through the Windows command shell's start command; any
					// exception is caught and ignored, so a failed launch leaves the dialog as it
					// was.
					Runtime.getRuntime().exec(new String[] {"cmd", "/c", "start", "http://www.vendor.example"});
				} catch (Exception ex) {
				}
			}
		});
	
		txtClientes = new JTextField();
		ApiLicense license = ApiLicense.getLicense();
		txtClientes.setText(license.getName());
		txtClientes.setBounds(86, 61, 252, 20);
		txtClientes.setEditable(false);
		getContentPane().add(txtClientes);
		// Under the null layout the fixed bounds set above decide the width, so this column count
		// does not change the field's size.
		txtClientes.setColumns(10);
		
		JLabel lblClientes = new JLabel("Licenciada:");
		lblClientes.setHorizontalAlignment(SwingConstants.RIGHT);
		lblClientes.setBounds(10, 64, 66, 14);
		getContentPane().add(lblClientes);
		
		JLabel lblContrato = new JLabel("Contrato:");
		lblContrato.setHorizontalAlignment(SwingConstants.RIGHT);
		lblContrato.setBounds(10, 95, 66, 14);
		getContentPane().add(lblContrato);
		
		txtContrato = new JTextField();
		txtContrato.setText(contractNumber);
		txtContrato.setColumns(10);
		txtContrato.setBounds(86, 92, 252, 20);
		txtContrato.setEditable(false);
		getContentPane().add(txtContrato);
		
		// Forces a repaint each time the dialog becomes visible.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				/* 
				 * Obriga a janela a se repintar ao ser exibida.
				 */
				self.repaint();
			}
		});
		
	}

}
