package net.alrito.api.utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import net.alrito.api.AlriToException;

import sun.security.x509.X500Name;

/**
 * Caixa de diálogo para exibir e permitir a escolha de um certificado Digital instalado no Windows para uso nas 
 * operações seguras. 
 * <p>
 * Os certificados são obtidos do depósito "Windows-MY" do usuário logado.
 *
 */
public class CertificateDialog extends JDialog {

	private static final long serialVersionUID = 3664295803336488813L;
	
	private final JList list = new JList();
	
	private final CertificateDialog self;
	
	/** Certificado selecionado pelo usuário. */
	private String selectedCertificate = "";
	
	/** Depósito segurado apresentar somente os certificados aceitos. */
	private KeyStore trustStore;
	
	/** Diálogo "Sobre...". */
	private AboutDialog aboutDialog;
	
	/** Ligação entre o item da lista do certificado e o alias do Windows.	 */
	private Map<JPanel, String> aliases = new HashMap<JPanel, String>();
	
	/**
	 * Construtor.
	 * @param trustStore	Nome do arquivo depósito segurado com os certificados aceitos.
	 * @throws AlriToException Caso o trustStore não possa ser carregado.
	 */
	public CertificateDialog(String trustStore, String trustStorePassword) throws AlriToException {
		this(trustStore, trustStorePassword, null);
	}
	
	/**
	 * Construtor.
	 * @param trustStore	Nome do arquivo depósito segurado com os certificados aceitos.
	 * @param aboutDialog	Diálogo ("Sobre...") opcional para permitir a concessão dos 
	 * 						créditos pela bibliotecas utilizadas.
	 * @throws AlriToException Caso o trustStore não possa ser carregado.
	 */
	public CertificateDialog(String trustStore, String trustStorePassword, AboutDialog aboutDialog) throws AlriToException {
		this.self = this;
		this.aboutDialog = aboutDialog;
		
		// A null or empty trustStore leaves this.trustStore null, and isValidCertificate then
		// accepts every X.509 certificate.
		if (trustStore != null && trustStore.length() > 0) {		// Abre o TrustStore.
			try {
				URL url = new URL((trustStore.indexOf("://") == -1) ? "file:///" + trustStore : trustStore);
				InputStream trustStoreStream = url.openStream();			
				this.trustStore = KeyStore.getInstance("JKS");
				// A null password loads the store without checking its integrity.
				this.trustStore.load(trustStoreStream, (trustStorePassword == null) ? null : trustStorePassword.toCharArray());
			} catch (Exception e) {
				throw new AlriToException(e);
			}
		}
		
		// configurações padrão do SO
		try {
			// This sets the look and feel for the whole application. It runs before any component
			// here is built so they pick it up; on failure the current one stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ignored) {}
		
		JPanel contentPanel = new JPanel();
		
		setTitle("Escolha o certificado digital");
		setSize(480, 360);
		setResizable(false);
		setLocationRelativeTo(null);
		setAlwaysOnTop(true);

		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(8, 8, 0, 8));
		getContentPane().add(contentPanel);
		contentPanel.setLayout(new BorderLayout(0, 0));

		//inicializa a lista de certificados
		list.setCellRenderer(new CustomCellRenderer());
		// Any keystore failure in getListData leaves the constructor as AlriToException.
		list.setListData(getListData());
		// On an empty list nothing gets selected, and confirm then asks the user to pick one.
		list.setSelectedIndex(0);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				try {
					//ao clicar 2 vezes busca o certificado
					if (event.getClickCount() == 2) {
						confirm();
					}
				} catch (Exception ex) {
					
				}

			}
		});
		
		list.setLayout(null);
		JScrollPane scroll = new JScrollPane(list);
		contentPanel.add(scroll);

		//botões de ação
		JPanel panel = new JPanel();
		getContentPane().add(panel, BorderLayout.SOUTH);
		panel.setLayout(new BorderLayout(0, 0));
		JPanel buttonPane = new JPanel();
		buttonPane.setBorder(new EmptyBorder(8, 8, 8, 8));
		panel.add(buttonPane, BorderLayout.EAST);
		buttonPane.setLayout(new BorderLayout(5, 5));

		JButton okButton = new JButton("Confirmar");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				confirm();
			}
		});
		okButton.setActionCommand("OK");
		buttonPane.add(okButton);
		getRootPane().setDefaultButton(okButton);

		JButton cancelButton = new JButton("Cancelar");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		cancelButton.setActionCommand("Cancel");
		buttonPane.add(cancelButton, BorderLayout.EAST);
		
		JPanel panel5 = new JPanel();
		panel5.setBorder(new EmptyBorder(8, 8, 8, 0));
		panel.add(panel5, BorderLayout.CENTER);
		panel5.setLayout(new BorderLayout(8, 8));

		//link para exibir a tela de "Sobre..."
		
		if (aboutDialog != null) {
			JLabel lblSobre = new JLabel("Sobre...");
			lblSobre.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent arg0) {
					try {
						Rectangle windowBounds = new Rectangle();
						// Centres the about dialog on this one. E.g. window 480x360 at (100,100)
						// and dialog 364x239: x = 100 + 116/2 = 158, y = 100 + 121/2 = 160.
						self.getBounds(windowBounds);			
								
						Rectangle dialogBounds = new Rectangle();
						self.aboutDialog.getBounds(dialogBounds);					
								
						dialogBounds.x = windowBounds.x + (windowBounds.width - dialogBounds.width) / 2; 
						dialogBounds.y = windowBounds.y + (windowBounds.height - dialogBounds.height) / 2;
		
						self.aboutDialog.setBounds(dialogBounds);
						self.aboutDialog.setVisible(true);
					} catch (Exception ex) {}
				}
			});
			panel5.add(lblSobre, BorderLayout.WEST);
		}
	}

	/**
	 * Escolhe se o certificado digital pode ser utilizado conforme as 
	 * autoridades certificadoras aceitas (TrustStore).
	 * 
	 * @param certificate	Certificado digital para o qual será verificada a validade.
	 * @return true - Certificate é válido.
	 * @throws Exception
	 */
	private boolean isValidCertificate(Certificate certificate) throws Exception {
		// Non-X.509 certificates are always rejected. Without a trust store every X.509
		// certificate is accepted.
		if (!(certificate instanceof X509Certificate)) {
			return false;
		} else if (trustStore == null) {
			return true;
		}
		
		Enumeration<String> aliases = trustStore.aliases(); 
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			X509Certificate ca = (X509Certificate) trustStore.getCertificate(alias);
			// The match compares DN strings: the certificate's issuer against the subject of each
			// trust store entry.
			if (ca.getSubjectDN().getName().equals(((X509Certificate)certificate).getIssuerDN().getName())) {
			    return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Retorna o Common Name (CN) do certificado digital.
	 * 
	 * @param certificate	Certificado digital.
	 * @return Common Name (CN).
	 * @throws AlriToException Em caso de falha na extração de dados.
	 */
	private String getCN(X509Certificate certificate) throws AlriToException {
		try {
			return new X500Name(certificate.getSubjectX500Principal().getEncoded()).getCommonName();
		} catch (IOException e) {
			throw new AlriToException(e);
		}
	}
	
	/**
	 * Seleciona os certificados digitais válidos conforme as autoridades 
	 * certificadoras confiável (TrustStore), utilizando a extensão do JDK 
	 * Windows-MY, acessando a área segurada de certificados digitais           
	 * do usuário logado (instalados).
	 * 
	 * @return Vector com os conteúdos dos JPanels que ligam o CN a imagens, e que são exibidos na lista.
	 * @throws AlriToException 
	 */
	private Vector<JPanel> getListData() throws AlriToException {
		Vector<JPanel> result = new Vector<JPanel>();
				
		try {
			KeyStore keyStore = KeyStore.getInstance("Windows-MY");
			// Windows-MY takes no stream or password, but load must still run before aliases can
			// be read.
			keyStore.load(null, null);
			Enumeration<String> aliases = keyStore.aliases(); 
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();				
				// Only entries holding a private key that also pass isValidCertificate are listed.
				if (keyStore.isKeyEntry(alias) && isValidCertificate(keyStore.getCertificate(alias))) {
					String commonName = getCN((X509Certificate)keyStore.getCertificate(alias));
					JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
					// Keyed by the list entry: entries of the same CN each keep their own alias.
					this.aliases.put(panel, alias);
					JLabel image = new JLabel(new ImageIcon(CertificateDialog.class.getResource("certificate.png")));
					JLabel caption = new JLabel(commonName);
					panel.add(image);
					panel.add(caption);
					result.add(panel);
				}
			}
			
			return result;
		} catch (Exception e) {
			throw new AlriToException(e);
		}
	}
	
	/**
	 * Uma vez clicado o botão "Confirmar" ou clicado 2 vezes no ponto representativo o Certificado 
	 * deve ser selecionado e esta caixa de diálogo fechada retornando a opção selecionada.
	 */
	private void confirm() {
		JPanel panel = (JPanel)list.getSelectedValue();
		if (panel == null) {
			JOptionPane.showMessageDialog(null, "Você deve selecionar um certificado.");
		} else {
			selectedCertificate = aliases.get(panel);
			dispose();
		}
		
	}

	/**
	 * Retorna o alias indicado na área segura do certificado digital, do Certificado escolhido.
	 * 
	 * @return Alias indicado na area segura do certificado digital, do Certificado escolhido.
	 */
	public String getSelectedCertificate() {
		// Empty string when the dialog closed without confirm picking an entry.
		return selectedCertificate;
	}
	
	/** Renderizador de célula - atende à lista somente. */
	class CustomCellRenderer implements ListCellRenderer {
		public Component getListCellRendererComponent(
				JList list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			// Each list value is the JPanel built in getListData, so that panel itself is painted
			// and recoloured.
			Component c = (Component)value;
			c.setBackground(isSelected ? SystemColor.textHighlight : SystemColor.text);
			c.setForeground(isSelected ? SystemColor.textHighlightText : SystemColor.textText);
			return c;
		}
	}
}
