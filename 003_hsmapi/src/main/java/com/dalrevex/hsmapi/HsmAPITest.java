package com.dalrevex.hsmapi;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class HsmAPITest extends JFrame{
	//主功能面板组件
	private JButton connectButton=new JButton();
	private JButton disConnectButton=new JButton();
	private JLabel conectLabel=new JLabel();
	private JLabel nullLabel=new JLabel();
	private JButton runButton=new JButton();
	private JComboBox combo = new JComboBox();
	//配置面板组件
	private JLabel hsmIpLabel=new JLabel();
	private JLabel hsmPortLabel=new JLabel();	
	private JLabel timeOutLabel=new JLabel();	
	private JLabel clientSocketLabel=new JLabel();
	private JLabel hsmLenOfMsgHeaderLabel=new JLabel();	
	private JLabel isLenOfHsmMsgLabel=new JLabel();
	private JLabel isCfgLabel=new JLabel();
	private JLabel showEndLabel=new JLabel();
	//配置显示面板，值输入框
	private JTextField hsmIpTxt=new JTextField(15);
	private JTextField hsmPortTxt=new JTextField(3);	
	private JTextField timeOutTxt=new JTextField(5);	
	private JTextField clientSocketTxt=new JTextField(3);
	private JTextField hsmLenOfMsgHeaderTxt=new JTextField(3);	
	private JTextField isLenOfHsmMsgTxt=new JTextField(3);
	private JTextField isCfgTxt=new JTextField(3);
	private JTextField showEndTxt=new JTextField(15);
	//主要画布	
	private Container contentPane = getContentPane();
	//左筐，center筐组件
	private JPanel jpanelOne = new JPanel();
	private JPanel jpanelTwo = new JPanel();
	private JPanel jpanelThrd = new JPanel();
	
	private Method[] m = new Method[50];
	private String[] methodNum = new String[50];
	private JLabel methodTxt = new JLabel();
	private JLabel methodNumTxt = new JLabel();
	private Method selectedM;
	private DefaultComboBoxModel comboModel= new DefaultComboBoxModel();
	private Object obj;
	private JLabel[] label = new JLabel[23];
	private JTextField[] txt = new JTextField[23];

	private Class<UnionAPI> c = UnionAPI.class;
	
	/**
	 * Any failure in init is only printed, and the frame is still returned, possibly only partly
	 * built.
	 */
	public HsmAPITest()
	{
		try {
			init();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	public void init() throws Exception
	{
		// One instance serves every call, so connect, disconnect and the tested functions all run
		// against the same object.
		obj = c.newInstance();
		//0标签设定
		hsmIpLabel.setText("IP：");
		hsmPortLabel.setText("端口：");		
		timeOutLabel.setText("超时时间（ms）：");		
		clientSocketLabel.setText("长短链接[0/-1]:");
		hsmLenOfMsgHeaderLabel.setText("消息头长度:");		
		isLenOfHsmMsgLabel.setText("是否包含报文长度[0/-1]:");		
		isCfgLabel.setText("是否读配置文件[0/-1]:");
		runButton.setText("执行");
		showEndLabel.setText("");
		connectButton.setText("建立连接");
		disConnectButton.setText("断开连接");
		conectLabel.setText("已断开");
		nullLabel.setText("");
		//默认值设置
		hsmIpTxt.setText("172.16.101.199");
		hsmPortTxt.setText("8");		
		timeOutTxt.setText("3000");		
		clientSocketTxt.setText("-1");
		hsmLenOfMsgHeaderTxt.setText("0");		
		isLenOfHsmMsgTxt.setText("-1");
		isCfgTxt.setText("-1");
		
		//从类中获得函数列表
		getmymethod(m);//未填满的表位为null，从4开始是下拉框中的函数列表
		//函数对应指令前空表位
		methodNum[0] ="";
		methodNum[1] ="";
		methodNum[2] ="";
		methodNum[3] ="";
		
		methodNum[4] ="0000";
		methodNum[5] ="0002";
		methodNum[6] ="0004";
		methodNum[7] ="0090";
		methodNum[8] ="S090";
		methodNum[9] ="0060";
		methodNum[10] ="S060";
		methodNum[11] ="0018";
		methodNum[12] ="S018";
		methodNum[13] ="0016";
		methodNum[14] ="S016";
		methodNum[15] ="0014";
		methodNum[16] ="S014";
		methodNum[17] ="0062";
		methodNum[18] ="A050加密";
		methodNum[19] ="S050加密";	
		methodNum[20] ="A050解密";	
		methodNum[21] ="S050解密";	
		
	
		methodNum[22] ="0030";
		methodNum[23] ="S030";
		methodNum[24] ="0032";
		methodNum[25] ="S032";
		methodNum[26] ="0020";
		methodNum[27] ="S020";
		methodNum[28] ="0024";
		methodNum[29] ="S024";
		methodNum[30] ="00PE";
		methodNum[31] ="S0PE";
		methodNum[32] ="0064";
		methodNum[33] ="S064";
		methodNum[34] ="B010";
		methodNum[35] ="B012";
		methodNum[36] ="00EO";
		methodNum[37] ="00GK";
		methodNum[38] ="S0GK";
		methodNum[39] ="00U1";
		methodNum[40] ="S0U1";

		methodNum[41] ="00U2";
		methodNum[42] ="S0U2";
		methodNum[43] ="00U3";
		methodNum[44] ="S0U3";
		
		methodNum[45] ="";
		methodNum[46] ="";
		methodNum[47] ="";
		methodNum[48] ="";
		methodNum[49] ="";
		
		methodTxt.setText("函数对应指令为:");
		methodNumTxt.setText(methodNum[4]);
		//组件对数组中显示区达成
		for (int i=0;i<23;i++)
		{
			label[i] = new JLabel();
			// Labels are numbered from 1: "参  数1" sits beside txt[0], which feeds method parameter
			// 7.
			label[i].setText("参  数"+ new Integer(i+1).toString()+":");
			txt[i] =new JTextField();
		}			
		//根据用户选择，布局面板三的窗体。
		for (int i=0;i<m.length-4 && m[i+4]!=null;i++)
		{
			comboModel.addElement(m[i+4]);
		}
		combo.setModel(comboModel);
		// The first entry is m[4], and the hints and methodNumTxt are set for index 4 to match.
		selectedM=(Method) combo.getSelectedItem();//初始化为第一个函数
		settxttips(combo.getSelectedIndex()+4);//输入框提示准备
		combo.setBorder(BorderFactory.createTitledBorder("请选择需要测试的函数名"));//指示标签
		combo.setEditable(false);
		//action侦听者corcerned.
		combo.addItemListener(new ItemListener(){
			// The listener fires for both the deselected and the selected item. getSelectedIndex
			// already reports the new item, so both passes set the same hints. Each pass
			// overwrites every parameter box, so typed values are lost on any change of selection.
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED){
					selectedM=(Method) combo.getSelectedItem();
				}
				//选定表位与实际表位差4位
				int i =combo.getSelectedIndex();
				settxttips(i+4);//输入框提示设置
				methodNumTxt.setText(methodNum[i+4]);//显示指令
			}
		});
		runButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				runmymethod(selectedM);
			}			 
		});		
	    
		/**
		 * 连接按钮激活方法
		 */
		connectButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// m[0] goes through runmymethod, so it receives the seven configuration fields as
				// its first parameters. The label changes only on a 0 result.
				int flag = runmymethod(m[0]);
				if(flag==0)	conectLabel.setText("连接中");
			}			 
		});	
		
		/**
		 * 断开按钮激活方法
		 */
		disConnectButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				//先设定一个错误返回，再执行触发断开操作
				int flag=-1;
				try {
					// m[1] is invoked with a single int 0, so it must take exactly one int
					// parameter. flag stays -1 on any reflection error, which keeps the label as
					// it was.
					flag = (Integer)m[1].invoke(obj,0);
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
				} catch (InvocationTargetException e1) {
					e1.printStackTrace();
				}
				if (flag==0)conectLabel.setText("已断开");
			}			 
		});			
		/**
		 * 面板架构：
		 */
		//基本面板设定
		contentPane.setLayout(new BorderLayout());
		//一号面板：
		jpanelOne.setPreferredSize(new Dimension(200, 450));
		// With a fixed row count, GridLayout derives the columns. 23 components over 16 rows gives
		// (23+15)/16 = 2 columns.
		jpanelOne.setLayout(new GridLayout(16,1));
		//二号面板：
		jpanelTwo.setPreferredSize(new Dimension(800, 450));
		// The 23 rows match the 23 parameter boxes. jpanelThrd uses the same count, so label[k]
		// sits beside txt[k].
		jpanelTwo.setLayout(new GridLayout(23,1));
		jpanelThrd.setLayout(new GridLayout(23,1));
		
		/**
		 * 面板组件设置区域
		 */
		//一号面板内容
		jpanelOne.add(methodTxt);
		jpanelOne.add(methodNumTxt);
		jpanelOne.add(hsmIpLabel);
		jpanelOne.add(hsmIpTxt);
		jpanelOne.add(hsmPortLabel);
		jpanelOne.add(hsmPortTxt);		
		jpanelOne.add(timeOutLabel);
		jpanelOne.add(timeOutTxt);			
		jpanelOne.add(clientSocketLabel);
		jpanelOne.add(clientSocketTxt);
		jpanelOne.add(hsmLenOfMsgHeaderLabel);	
		jpanelOne.add(hsmLenOfMsgHeaderTxt);		
		jpanelOne.add(isLenOfHsmMsgLabel);
		jpanelOne.add(isLenOfHsmMsgTxt);
		jpanelOne.add(isCfgLabel);
		jpanelOne.add(isCfgTxt);
		jpanelOne.add(runButton);
		jpanelOne.add(showEndLabel);
		jpanelOne.add(showEndTxt);
		jpanelOne.add(nullLabel);
		jpanelOne.add(connectButton);
		jpanelOne.add(disConnectButton);
		jpanelOne.add(conectLabel);

		//二号面板内容参数值
		
		for (int i=0;i<23; i++)
		{
			jpanelThrd.add(label[i]);
			jpanelTwo.add(txt[i]);
		}
		
		contentPane.add(combo, BorderLayout.NORTH);
		contentPane.add(jpanelOne, BorderLayout.EAST);
		contentPane.add(jpanelTwo,BorderLayout.CENTER);
		contentPane.add(jpanelThrd, BorderLayout.WEST);
	}
	
	/**
	 * 目前使用方法是，无论多少参数，都尽可能把在用的函数顺序放在前面。
	 * @param selectedmethodnum
	 */
	//全部统一为String类型写入，少数命令无法用完。
	public void settxttips(int  selectedmethodnum)
	{
		//注意同一变量不可重复case，采用多个case注释的办法。
		switch(selectedmethodnum){
		case 4://0000:获取硬件信息                                                            
			txt[0].setText("输出参数：获得的密码机信息");
			for(int i=1;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 5://0002:随机数产生
			for(int i=0;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 6://0004:自检		
			for(int i=0;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 7://0090:产生工作密钥
			txt[0].setText("输入参数：密码长度标示16,32,48");
			txt[1].setText("输人参数：密钥索引 FFFF：不保存密钥  0000-03E8：将密钥保存到该位置  其他：非法");
			txt[2].setText("输出参数：随机密钥");
			txt[3].setText("输出参数：密钥校验值");
			for(int i=4;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 8://S090:产生工作密钥（不加密）
			txt[0].setText("输人参数：密钥索引 FFFF：不保存密钥  0000-03E8：将密钥保存到该位置  其他：非法");
			txt[1].setText("输出参数：随机密钥");
			txt[2].setText("输出参数：密钥校验值");
			for(int i=3;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 9://0060:密钥拆分
			txt[0].setText("输入参数：密码长度标示16,32,48");
			txt[1].setText("输人参数：需要拆分的成分数（2-9合法）");
			txt[2].setText("输人参数：密钥编号（16A）");
			txt[3].setText("输出参数：MK加密后的密文");
			txt[4].setText("输出参数：密钥校验值");
			for(int i=5;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 10://S060:密钥拆分(不加密)
			txt[0].setText("输人参数：需要拆分的成分数（2-9合法）");
			txt[1].setText("输人参数：密钥编号（16A）");
			txt[2].setText("输出参数：MK加密后的密文");
			txt[3].setText("输出参数：密钥校验值");
			for(int i=4;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 11://0018  密钥转加密
			txt[0].setText("输入参数：typeOfTranslate 转换方式 01：从MK加密到KEK加密 02：从KEK加密到MK加密 03:从KEK1加密到KEK2加密");
			txt[1].setText("输入参数：indexOfSKey 源密钥索引 仅当转换方式为02、03时有此域。FFFF：使用指令中带入的源KEK密钥 0000-03E8：源KEK索引 其他：非法");
			txt[2].setText("输入参数：SKeyValByMK MK加密的源密钥值 仅当源保护密钥索引为FFFF、转换方式为2或3时有此域。MK加密下的源KEK");
			txt[3].setText("输入参数：indexOfDKey 目标密钥索引 仅当转换方式为01、03时有此域。 FFFF：使用指令中带入的KEK密钥");
			txt[4].setText("输入参数：DKeyValByMK MK加密的目标密钥值 仅当目标保护密钥索引为FFFF、转换方式为1或3时有此域。MK加密下的KEK值");
			txt[5].setText("输入参数：lenOfPKey 待加密密钥长度 16,32,48");
			txt[6].setText("输入参数：PKeyVal 源保护密钥加密下的密文");
			txt[7].setText("输入参数：ifContainChk 是否包含待加密密钥校验值，N不包含，Y包含");
			txt[8].setText("输入参数：PchkVal 待加密密钥校验值，可根据上一参数选择性输入");
			txt[9].setText("输出参数：outKeyVal 转加密后目标保护密钥加密的密钥密文");
			txt[10].setText("输出参数：outChkVal 密钥校验值");
			for(int i=11;i<23;i++)
				txt[i].setText("选定函数无此参数");
			break;
		case 12://S018  密钥转加密(不加密)
			txt[0].setText("输入参数：typeOfTranslate 转换方式 01：从MK加密到KEK加密 02：从KEK加密到MK加密 03:从KEK1加密到KEK2加密");
			txt[1].setText("输入参数：indexOfSKey 源密钥索引 仅当转换方式为02、03时有此域。FFFF：使用指令中带入的源KEK密钥 0000-03E8：源KEK索引 其他：非法");
			txt[2].setText("输入参数：SKeyValByMK MK加密的源密钥值 仅当源保护密钥索引为FFFF、转换方式为2或3时有此域。MK加密下的源KEK");
			txt[3].setText("输入参数：indexOfDKey 目标密钥索引 仅当转换方式为01、03时有此域。 FFFF：使用指令中带入的KEK密钥");
			txt[4].setText("输入参数：DKeyValByMK MK加密的目标密钥值 仅当目标保护密钥索引为FFFF、转换方式为1或3时有此域。MK加密下的KEK值");
			txt[5].setText("输入参数：PKeyVal 源保护密钥加密下的密文");
			txt[6].setText("输入参数：ifContainChk 是否包含待加密密钥校验值，N不包含，Y包含");
			txt[7].setText("输入参数：PchkVal 待加密密钥校验值，可根据上一参数选择性输入");
			txt[8].setText("输出参数：outKeyVal 转加密后目标保护密钥加密的密钥密文");
			txt[9].setText("输出参数：outChkVal 密钥校验值");
			for(int i=10;i<23;i++)
				txt[i].setText("选定函数无此参数");
				break;
		case 13://0016:生产zpk  														
			txt[0].setText("输人参数：密钥索引 FFFF：不保存密钥  0000-03E8：将密钥保存到该位置  其他：非法");
			txt[1].setText("输出参数：密钥密文");
			txt[2].setText("输出参数：密钥校验值");
			for(int i=3;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 14://S016:生产zpk(无加密)													
			txt[0].setText("输人参数：密钥索引 FFFF：不保存密钥  0000-03E8：将密钥保存到该位置  其他：非法");
			txt[1].setText("输出参数：密钥密文");
			txt[2].setText("输出参数：密钥校验值");
			for(int i=3;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 15://0014:将zpk从MK加密下转加密	
			txt[0].setText("输入参数：lenOfKey，16,32,48");
			txt[1].setText("输入参数：keyValByMK 用MK加密后的密文");
			txt[2].setText("输入参数：chkVal 密钥校验值");
			txt[3].setText("输入参数：indexOfKey 0000-03E8：KEK索引 其他：非法");
			for(int i=4;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 16://S014:将zpk从MK加密下转加密（无加密）
			txt[0].setText("输入参数：keyValByMK 用MK加密后的密文");
			txt[1].setText("输入参数：chkVal 密钥校验值");
			txt[2].setText("输入参数：indexOfKey 0000-03E8：KEK索引 其他：非法");
			for(int i=3;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 17://0062:打印密钥成分或pin格式
			txt[0].setText("输入参数：typeOfFormat 格式类型 P:打印PIN格式 K:打印密钥成分格式");
			txt[1].setText("输入参数：lenOfFormat 格式长度 小于512");
			txt[2].setText("输入参数：formatInfo 格式内容");
			for(int i=3;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 18://A050加密                                                                
			txt[0].setText("输入参数：typeOfAlgo 算法类型");
			txt[1].setText("输入参数：indexOfKey 加密密钥索引");
			txt[2].setText("输入参数：keyValByMK 加密密钥值");
			txt[3].setText("输入参数：iniVec 初始向量");
			txt[4].setText("输入参数：lenOfSData 数据块长度");
			txt[5].setText("输入参数：SData 数据块");
			txt[6].setText("输出参数：DData 加密后数据块");
			for(int i=7;i<23;i++)
				txt[i].setText("选定函数无此参数");
			break;
		case 19://S050加密	(无加密)
			txt[0].setText("输入参数：typeOfAlgo 算法类型");
			txt[1].setText("输入参数：indexOfKey 加密密钥索引");
			txt[2].setText("输入参数：keyValByMK 加密密钥值");
			txt[3].setText("输入参数：iniVec 初始向量");
			txt[4].setText("输入参数：lenOfSData 数据块长度");
			txt[5].setText("输入参数：SData 数据块");
			txt[6].setText("输出参数：DData 加密后数据块");
			for(int i=7;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;			
		case 20://A050解密
			txt[0].setText("输入参数：typeOfAlgo 算法类型");
			txt[1].setText("输入参数：indexOfKey 解密密钥索引");
			txt[2].setText("输入参数：keyValByMK 解密密钥值");
			txt[3].setText("输入参数：iniVec 初始向量");
			txt[4].setText("输入参数：lenOfSData 数据块长度");
			txt[5].setText("输入参数：SData 数据块");
			txt[6].setText("输出参数：DData 解密后数据块");
			for(int i=7;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 21://S050解密
			txt[0].setText("输入参数：typeOfAlgo 算法类型");
			txt[1].setText("输入参数：indexOfKey 解密密钥索引");
			txt[2].setText("输入参数：keyValByMK 解密密钥值");
			txt[3].setText("输入参数：iniVec 初始向量");
			txt[4].setText("输入参数：lenOfSData 数据块长度");
			txt[5].setText("输入参数：SData 数据块");
			txt[6].setText("输出参数：DData 解密后数据块");
			for(int i=7;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 22://0030:zaMAC
			txt[0].setText("输入参数：typeOfAlgo 算法类型");
			txt[1].setText("输入参数：indexOfKey 密钥索引");
			txt[2].setText("输入参数：keyValByMK 密钥值");
			txt[3].setText("输入参数：iniVec 初始向量");
			txt[4].setText("输入参数：lenOfMacData macData数据长度");
			txt[5].setText("输入参数：macData");
			txt[6].setText("输出参数：mac");
			for(int i=7;i<23;i++)
				txt[i].setText("选定函数无此参数");
			break;
		case 23://S030:zaMAC(不加密)
			txt[0].setText("输入参数：typeOfAlgo 算法类型");
			txt[1].setText("输入参数：indexOfKey 密钥索引");
			txt[2].setText("输入参数：keyValByMK 密钥值");
			txt[3].setText("输入参数：iniVec 初始向量");
			txt[4].setText("输入参数：lenOfMacData macData数据长度");
			txt[5].setText("输入参数：macData");
			txt[6].setText("输出参数：mac");
			for(int i=7;i<23;i++)
				txt[i].setText("选定函数无此参数");
				break;
		case 24://0032:验证MAC
			txt[0].setText("输入参数：typeOfAlgo 算法类型");
			txt[1].setText("输入参数：indexOfKey 密钥索引");
			txt[2].setText("输入参数：keyValByMK 密钥值");
			txt[3].setText("输入参数：iniVec 初始向量");
			txt[4].setText("输入参数：lenOfMac mac长度 MAC值中需要进行验证的字节数；最小值为4，最大值16");
			txt[5].setText("输入参数：mac");
			txt[6].setText("输出参数：lenOfMacData macData数据长度");
			txt[7].setText("输出参数：macData");
			for(int i=8;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 25://S032:验证MAC(无加密)
			txt[0].setText("输入参数：typeOfAlgo 算法类型");
			txt[1].setText("输入参数：indexOfKey 密钥索引");
			txt[2].setText("输入参数：keyValByMK 密钥值");
			txt[3].setText("输入参数：iniVec 初始向量");
			txt[4].setText("输入参数：lenOfMac mac长度 MAC值中需要进行验证的字节数；最小值为4，最大值16");
			txt[5].setText("输入参数：mac");
			txt[6].setText("输出参数：lenOfMacData macData数据长度");
			txt[7].setText("输出参数：macData");
			for(int i=8;i<23;i++)
				txt[i].setText("选定函数无此参数");
			break;
		case 26://0020:加密转PIN到打印格式
			txt[0].setText("输入参数：indexOfKey 密钥索引");
			txt[1].setText("输入参数：keyValByMK 密钥值");
			txt[2].setText("输入参数：formatOfPinBlock PIN块的格式");
			txt[3].setText("输入参数：clearPin PIN块的明文");
			txt[4].setText("输入参数：accNo 账号");
			txt[5].setText("输出参数：pinByKEK pin密文");
			for(int i=6;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 27://S020:转PIN(无加密)
			txt[0].setText("输入参数：indexOfKey 密钥索引");
			txt[1].setText("输入参数：keyValByMK 密钥值");
			txt[2].setText("输入参数：formatOfPinBlock PIN块的格式");
			txt[3].setText("输入参数：clearPin PIN块的明文");
			txt[4].setText("输入参数：accNo 账号");
			txt[5].setText("输出参数：pinByKEK pin密文");
			for(int i=6;i<23;i++)
				txt[i].setText("选定函数无此参数");
			break;
		case 28://0024:加密PIN到明文pin（无账号）
			txt[0].setText("输入参数：indexOfKey 密钥索引");
			txt[1].setText("输入参数：keyValByMK 密钥值");
			txt[2].setText("输入参数：formatOfPinBlock PIN块的格式");
			txt[3].setText("输入参数：pinByKEK pin密文");
			txt[4].setText("输入参数：accNo 账号");
			txt[5].setText("输出参数：clearPin PIN块的明文");
			for(int i=6;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 29://S024:加密PIN到明文pin（无加密无账号）
			txt[0].setText("输入参数：indexOfKey 密钥索引");
			txt[1].setText("输入参数：keyValByMK 密钥值");
			txt[2].setText("输入参数：formatOfPinBlock PIN块的格式");
			txt[3].setText("输入参数：pinByKEK pin密文");
			txt[4].setText("输入参数：accNo 账号");
			txt[5].setText("输出参数：clearPin PIN块的明文");
			for(int i=6;i<23;i++)
				txt[i].setText("选定函数无此参数");
			break;
		case 30://00PE:打印文档
			txt[0].setText("输入参数：typeOfFile 文档类型");
			txt[1].setText("输入参数：indexOfKey 密钥索引");
			txt[2].setText("输入参数：keyValByMK 密钥值");
			txt[3].setText("输入参数：accNo 账号");
			txt[4].setText("输入参数：pinBlock pin密文");
			txt[5].setText("输入参数：formatOfPinBlock PIN块的格式");
			txt[6].setText("输入参数：printFieldNo 在打印格域个数，最多16个");
			txt[7].setText("输入参数：... 在打印格式定义中作为“Print Field s”定义的打印域");
			for(int i=8;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 31://S0PE:打印文档(无加密）
			txt[0].setText("输入参数：typeOfFile 文档类型");
			txt[1].setText("输入参数：indexOfKey 密钥索引");
			txt[2].setText("输入参数：keyValByMK 密钥值");
			txt[3].setText("输入参数：accNo 账号");
			txt[4].setText("输入参数：pinBlock pin密文");
			txt[5].setText("输入参数：formatOfPinBlock PIN块的格式");
			txt[6].setText("输入参数：printFieldNo 在打印格域个数，最多16个");
			txt[7].setText("输入参数：... 在打印格式定义中作为“Print Field s”定义的打印域");
			for(int i=8;i<23;i++)
				txt[i].setText("选定函数无此参数");
			break;
		case 32://0064:密钥分散	
			txt[0].setText("输入参数：indexOfRKey 根密钥索引");
			txt[1].setText("输入参数：rKeyValByMK 根密钥值");
			txt[2].setText("输入参数：disperseCount 离散次数");
			txt[3].setText("输出参数：newKeyVal MK加密下的过程密钥/子密钥密文");
			txt[4].setText("输出参数：chkVal 过程密钥/子密钥的校验值");
			txt[5].setText("输入参数：... 离散数据测试");
			for(int i=6;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 33://S064:密钥分散(无加密)
			txt[0].setText("输入参数：indexOfRKey 根密钥索引");
			txt[1].setText("输入参数：rKeyValByMK 根密钥值");
			txt[2].setText("输入参数：disperseCount 离散次数");
			txt[3].setText("输出参数：newKeyVal MK加密下的过程密钥/子密钥密文");
			txt[4].setText("输出参数：chkVal 过程密钥/子密钥的校验值");
			txt[5].setText("输入参数：... 离散数据");
			for(int i=6;i<23;i++)
				txt[i].setText("选定函数无此参数");
			break;
		case 34://B010:产生MAC
			txt[0].setText("输入参数：indexOfKey 密钥索引");
			txt[1].setText("输入参数：keyValByMK 密钥值");
			txt[2].setText("输入参数：typeOfFilled 填充方式");
			txt[3].setText("输入参数：macAlgo MAC算法");
			txt[4].setText("输入参数：lenOfMac 返回MAC长度");
			txt[5].setText("输入参数：disperseCount 离散次数");
			txt[6].setText("输入参数：disperseData 离散数据");
			txt[7].setText("输入参数：lenOfMacData 长度");
			txt[8].setText("输入参数：iniVec");
			txt[9].setText("输入参数：macData");
			txt[10].setText("输入参数：mac");	
			for(int i=11;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 35://B012:校验MAC
			txt[0].setText("输入参数：indexOfKey 密钥索引");
			txt[1].setText("输入参数：keyValByMK 密钥值");
			txt[2].setText("输入参数：typeOfFilled 填充方式");
			txt[3].setText("输入参数：macAlgo MAC算法");
			txt[4].setText("输入参数：disperseCount 离散次数");
			txt[5].setText("输入参数：disperseData 离散数据");
			txt[6].setText("输入参数：lenOfMac 长度");
			txt[7].setText("输入参数：mac");
			txt[8].setText("输入参数：lenOfMacData 长度");
			txt[9].setText("输入参数：iniVec");
			txt[10].setText("输入参数：macData");
			for(int i=11;i<23;i++)
				txt[i].setText("选定函数无此参数");
			break;
		case 36://00EO:为公钥产生机内mac值
			txt[0].setText("输入参数：pKey 公钥");
			txt[1].setText("输出参数：mac 对于公钥的MAC，用MK计算");
			for(int i=2;i<23;i++)
				txt[i].setText("选定函数无此参数");
			break;
		case 37://00GK:产生非对称密钥证书
			txt[0].setText("输入参数：formatOfKeyBlock 密钥块编码");
			txt[1].setText("输入参数：typeOfFilled 填充方式");
			txt[2].setText("输入参数：indexOfKey 密钥索引");
			txt[3].setText("输入参数：keyValByMK 密钥值");
			txt[4].setText("输入参数：chkVal");
			txt[5].setText("输入参数：lenOfMac MAC值中需要进行验证的字节数；最小值为8，最大值16");
			txt[6].setText("输入参数：mac");
			txt[7].setText("输入参数：pKey 公钥，用ASN.1格式编码的DER（模、指数的序列）");
			txt[8].setText("输出参数：iniVal");
			txt[9].setText("输出参数：lenOfDESKey");
			txt[10].setText("输出参数：lenOfKeyBlock");
			txt[11].setText("输出参数：DESKeyByPK 公钥下加密的DES密钥。");
			for(int i=12;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 38://S0GK:产生非对称密钥证书（不加密）
			txt[0].setText("输入参数：formatOfKeyBlock 密钥块编码");
			txt[1].setText("输入参数：typeOfFilled 填充方式");
			txt[2].setText("输入参数：indexOfKey 密钥索引");
			txt[3].setText("输入参数：keyValByMK 密钥值");
			txt[4].setText("输入参数：chkVal");
			txt[5].setText("输出参数：lenOfMac MAC值中需要进行验证的字节数；最小值为8，最大值16");
			txt[6].setText("输入参数：mac");
			txt[7].setText("输入参数：pKey 公钥，用ASN.1格式编码的DER（模、指数的序列）");
			txt[8].setText("输出参数：iniVal");
			txt[9].setText("输出参数：lenOfDESKey");
			txt[10].setText("输出参数：lenOfKeyBlock");
			txt[11].setText("输出参数：DESKeyByPK 公钥下加密的DES密钥。");
			for(int i=12;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 39://00U1:数据加密
			txt[0].setText("输入参数：enMode 加密模式标识");
			txt[1].setText("输入参数：ID 方案ID");
			txt[2].setText("输入参数：indexOfRKey 根密钥索引");
			txt[3].setText("输入参数：rKeyValByMK 根密钥");
			txt[4].setText("输入参数：disperseCount 离散次数");
			txt[5].setText("输入参数：disperseData 离散数据");
			txt[6].setText("输入参数：processData 过程数据");
			txt[7].setText("输入参数：typeOfFilled 数据填充标识");
			txt[8].setText("输入参数：lenOfData");
			txt[9].setText("输入参数：data");
			txt[10].setText("输出参数：outData 加密后数据");
			for(int i=11;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 40://S0U1:数据加密（无加密）
			txt[0].setText("输入参数：enMode 加密模式标识");
			txt[1].setText("输入参数：ID 方案ID");
			txt[2].setText("输入参数：indexOfRKey 根密钥索引");
			txt[3].setText("输入参数：rKeyValByMK 根密钥");
			txt[4].setText("输入参数：disperseCount 离散次数");
			txt[5].setText("输入参数：disperseData 离散数据");
			txt[6].setText("输入参数：processData 过程数据");
			txt[7].setText("输入参数：typeOfFilled 数据填充标识");
			txt[8].setText("输入参数：lenOfData");
			txt[9].setText("输入参数：data");
			txt[10].setText("输出参数：outData 加密后数据");
			for(int i=11;i<23;i++)
				txt[i].setText("选定函数无此参数");
			break;
		case 41://00U2:更新主密钥控制向量
			txt[0].setText("输入参数：safeMode 安全机制");
			txt[1].setText("输入参数：algoMode 模式标识");
			txt[2].setText("输入参数：ID 方案ID");
			txt[3].setText("输入参数：indexOfRKey 根密钥索引");
			txt[4].setText("输入参数：rKeyValByMK 根密钥");
			txt[5].setText("输入参数：disperseCountRKey 离散次数");
			txt[6].setText("输入参数：disperseDataRKey 离散数据");
			txt[7].setText("输入参数：indexOfProtectedKey 保护密钥索引");
			txt[8].setText("输入参数：pKeyValByMK 保护密钥");
			txt[9].setText("输入参数：disperseCountProtectedKey 离散次数");
			txt[10].setText("输入参数：disperseDataProtectedKey 离散数据");
			txt[11].setText("输入参数：typeOfProcessKey 过程密钥标识");
			txt[12].setText("输入参数：processElement 过程因子");
			txt[13].setText("输入参数：iniVec_CBC IV-CBC");
			txt[14].setText("输入参数：lenOfFillData 加密填充数据长度");
			txt[15].setText("输入参数：fillData 加密填充数据");
			txt[16].setText("输入参数：offsetOfFillData 加密填充数据偏移量");
			txt[17].setText("输入参数：iniVec_MAC IV-CBC");
			txt[18].setText("输入参数：lenOfMacData MAC填充数据长度");
			txt[19].setText("输入参数：macData MAC填充数据");
			txt[20].setText("输入参数：offset 偏移量");
			txt[21].setText("输出参数：mac");
			txt[22].setText("输出参数：c");
			// These two functions are the only ones that use all 23 boxes, i.e. 30 parameters.
			break;
		case 42://S0U2更新主密密钥控制向量（不加密）
			txt[0].setText("输入参数：safeMode 安全机制");
			txt[1].setText("输入参数：algoMode 模式标识");
			txt[2].setText("输入参数：ID 方案ID");
			txt[3].setText("输入参数：indexOfRKey 根密钥索引");
			txt[4].setText("输入参数：rKeyValByMK 根密钥");
			txt[5].setText("输入参数：disperseCountRKey 离散次数");
			txt[6].setText("输入参数：disperseDataRKey 离散数据");
			txt[7].setText("输入参数：indexOfProtectedKey 保护密钥索引");
			txt[8].setText("输入参数：pKeyValByMK 保护密钥");
			txt[9].setText("输入参数：disperseCountProtectedKey 离散次数");
			txt[10].setText("输入参数：disperseDataProtectedKey 离散数据");
			txt[11].setText("输入参数：typeOfProcessKey 过程密钥标识");
			txt[12].setText("输入参数：processElement 过程因子");
			txt[13].setText("输入参数：iniVec_CBC IV-CBC");
			txt[14].setText("输入参数：lenOfFillData 加密填充数据长度");
			txt[15].setText("输入参数：fillData 加密填充数据");
			txt[16].setText("输入参数：offsetOfFillData 加密填充数据偏移量");
			txt[17].setText("输入参数：iniVec_MAC IV-CBC");
			txt[18].setText("输入参数：lenOfMacData MAC填充数据长度");
			txt[19].setText("输入参数：macData MAC填充数据");
			txt[20].setText("输入参数：offset 偏移量");
			txt[21].setText("输出参数：mac");
			txt[22].setText("输出参数：c");
			break;
		case 43://00U3:生产zmk转加密
			txt[0].setText("输入参数：mode 模式标识");
			txt[1].setText("输入参数：ID 方案ID");
			txt[2].setText("输入参数：indexOfRKey 根密钥索引");
			txt[3].setText("输入参数：rKeyValByMK 根密钥");
			txt[4].setText("输入参数：disperseCount 离散次数");
			txt[5].setText("输出参数：disperseData 离散数据");
			txt[6].setText("输入参数：processData 过程");
			txt[7].setText("输入参数：typeOfMacDataFilled MAC数据填充标识");
			txt[8].setText("输入参数：iniVec_MAC");
			txt[9].setText("输入参数：lenOfData");
			txt[10].setText("输入参数：data");
			txt[11].setText("输入参数：typeOfMacLen");
			txt[12].setText("输入参数：mac");
			txt[13].setText("输出参数：outMac mac");
			for(int i=14;i<23;i++)
			txt[i].setText("选定函数无此参数");
			break;
		case 44://S0U3:生产zmk转加密（无加密）
			txt[0].setText("输入参数：mode 模式标识");
			txt[1].setText("输入参数：ID 方案ID");
			txt[2].setText("输入参数：indexOfRKey 根密钥索引");
			txt[3].setText("输入参数：rKeyValByMK 根密钥");
			txt[4].setText("输入参数：disperseCount 离散次数");
			txt[5].setText("输入参数：disperseData 离散数据");
			txt[6].setText("输入参数：processData 过程");
			txt[7].setText("输入参数：typeOfMacDataFilled MAC数据填充标识");
			txt[8].setText("输入参数：iniVec_MAC");
			txt[9].setText("输入参数：lenOfData");
			txt[10].setText("输人参数：data");
			txt[11].setText("输入参数：typeOfMacLen");
			txt[12].setText("输入参数：mac");
			txt[13].setText("输出参数：outMac mac");
			for(int i=14;i<23;i++)
				txt[i].setText("选定函数无此参数");
			break;
		default:
			for(int i=0;i<23;i++)
				txt[i].setText("选定函数无此参数");
			break;
		}
		// Every selection resets the result display, so an earlier ret is not carried over to
		// another function.
		showEndLabel.setText("等待执行");
		showEndTxt.setText("ret=");
	}
	
	/**
	 * Copies UnionAPI's declared methods into m in the order their names stand in the class file's
	 * constant pool (the order getDeclaredMethods gives in a plain run, but not in every JVM), then
	 * swaps connect into slot 0 and disconnect into slot 1. Slots from 4 on feed the combo box,
	 * methodNum and the settxttips cases, and all three tables rely on this same order. The class
	 * may declare at most 50 methods, the size of m.
	 */
	public void getmymethod(Method[] m)
	{
		Method[] getm = c.getDeclaredMethods();
		try {
			java.io.InputStream in = c.getResourceAsStream("UnionAPI.class");
			String cls = new String(in.readAllBytes(), "ISO-8859-1");
			in.close();
			//常量池中的函数名：标记1 + 2字节长度 + 名称
			java.util.Arrays.sort(getm, java.util.Comparator.comparingInt((Method x) -> cls.indexOf("\u0001"
					+ (char)(x.getName().length() >> 8) + (char)(x.getName().length() & 0xFF) + x.getName())));
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (int i=0;i<getm.length; i++)
		{
			m[i]=getm[i];
		}
		//连接、断开函数放在0、1位
		String[] fixed = {"union_syj1001_connect", "union_syj1001_disConnect"};
		for (int k=0; k<fixed.length; k++)
		{
			for (int i=0;i<getm.length; i++)
			{
				if (m[i].getName().equals(fixed[k]))
				{
					Method t = m[k];
					m[k] = m[i];
					m[i] = t;
				}
			}
		}
	}
	
	/**
	 * Converts each input string to an argument of the matching parameter type. inivalue and
	 * iniobj must each be at least mytype.length long.
	 */
	public void turntype(java.lang.reflect.Type[] mytype, String[] inivalue,Object[] iniobj)
	{
		for (int i=0; i<mytype.length; i++)
		{
			String stype = mytype[i].toString();// i是函数的第i个参数。
			// Matches on Type.toString(). Primitives print as their bare name, classes with a
			// "class " prefix, and arrays in descriptor form: "[B" for byte[], "[I" for int[]. Any
			// other parameter type leaves iniobj[i] null.
			if( stype.equals("int") )
			{
				try{
					// Non-numeric text, including an empty box or an unreplaced hint, becomes 0.
					// "3000" becomes 3000.
					iniobj[i] = new Integer(inivalue[i]).intValue();
					}catch(NumberFormatException e){
					//输入字符串的转换，基础数据为int，如果抛异常，就初始化为0
					iniobj[i] = 0;
				}	
			}		
			else if( stype.equals("char") && inivalue[i].length() > 0 )
			{
				// Only the first character is used, e.g. 'Y' from "Yes". An empty box leaves
				// iniobj[i] null, so the call is refused and shown as failed.
				iniobj[i] = inivalue[i].charAt(0);
			}
			else if( stype.equals("class java.lang.String") )
			{
				iniobj[i] = inivalue[i];
			}
			else if( stype.equals("class [B") )
			{
				// Output byte arrays get a fresh zeroed 1024-byte buffer; the text typed for this
				// parameter is ignored.
				iniobj[i] = new byte[1024];
			}
			else if(stype.equals("class [I"))
			{					
				// An int[] parameter also gets a fresh array of 5, and its typed text is ignored.
				iniobj[i] = new int[5];
			
			}
			else if(stype.equals("class [Ljava.lang.String;"))
			{
				//按分号切分输入字符串
				int[] intCount =new int[18];				
				// Only pieces closed by ';' are kept. "a;b;c;" gives {"a","b","c"}, "a;b" gives
				// {"a"}, text without ';' gives an empty array, and "a;;b;" keeps an empty middle
				// piece. intCount holds the start boundary -1 plus each ';' position, so at most
				// 17 pieces fit in its 18 slots.
				int iniCount=0;
				int prIndex=-1;
				int prEnd = inivalue[i].lastIndexOf(';');
				while (prIndex != prEnd)
				{
					intCount[iniCount]= prIndex;
					prIndex = inivalue[i].indexOf(';',intCount[iniCount]+1);
					iniCount++;
				}
				intCount[iniCount]=prEnd;
	
				String[] strValue =new String[iniCount];
				for(int j=0; j<iniCount; j++)
				{				
					// Piece j is the text strictly between boundary j and boundary j+1.
					strValue[j]=inivalue[i].substring(intCount[j]+1, intCount[j+1]);
				}
				iniobj[i] = strValue;
			}
		}
	}
	
	/**
	 * Builds the arguments of m from the configuration fields and parameter boxes, invokes it on
	 * obj, shows ret and writes output arrays back into the boxes. Returns the method's int
	 * result, or -1 if the reflective call fails.
	 */
	public int runmymethod(Method m)
	{
		int ret=-1;
		java.lang.reflect.Type[] mytype = m.getParameterTypes();
		//mytype为函数类型清单，调用函数的时候需要一个Object数组，于是把用户输入层的String类型型的输入转换为对应的mytype类型，然后装入Object[] o
		//1.函数参数长度
		int valuelength=0;
		// The array is at least 7 long, so all seven configuration values can be stored even for a
		// method with fewer parameters. Only the first mytype.length entries are converted and
		// passed.
		if(mytype.length<=7) valuelength=7; else valuelength=mytype.length;
		String[] inivalue = new String[valuelength];
		//转换前输入参数默认值清单，每次该为马上调用
		inivalue[0] = hsmIpTxt.getText();
		inivalue[1] = hsmPortTxt.getText();
		inivalue[2] = timeOutTxt.getText();
		inivalue[3] = isCfgTxt.getText();
		inivalue[4] = hsmLenOfMsgHeaderTxt.getText();
		inivalue[5] = isLenOfHsmMsgTxt.getText();
		inivalue[6] = clientSocketTxt.getText();
		for (int i=7; i<mytype.length; i++)
		{	
			// Parameter k (from 7 on) is read from txt[k-7], so the row labeled "参  数n" feeds
			// parameter n+6. Whatever text is in the box is passed, including an untouched hint;
			// an int hint then parses to 0 in turntype.
			inivalue[i] = txt[i-7].getText();
		}
		//2.函数参数创建数组
		Object[] iniobj = new Object[mytype.length]; //与函数大小匹配
		//3.函数参数类型匹配赋值（最主要部分
		turntype(mytype,inivalue,iniobj);
		
		//4.调用函数，返回ret值
		try {
			// The target must return int, which arrives boxed as Integer. On any reflection
			// failure, or when the target throws, this method shows and returns -1.
			ret = (Integer)m.invoke(obj, iniobj);
			if (ret==0)showEndLabel.setText("执行成功"); else showEndLabel.setText("执行失败");
			showEndTxt.setText("ret="+ret);
			//修改输出值框中的内容
			for(int i=0; i<mytype.length; i++)
			{
			
				// Only byte[] and int[] arguments are written back. Boxes for int, char and String
				// inputs keep what was typed.
				String see = iniobj[i].getClass().toString();
				// The text runs up to the first zero byte and is decoded with the platform default
				// charset. Output goes to txt[i-7], so byte[] and int[] parameters are expected at
				// index 7 or later.
				if(see.equals("class [B"))
				{
					byte[] out = (byte[])iniobj[i];
					int j=0;
					while (out[j] !=0 ) j++;
					txt[i-7].setText(new String(out,0,j));
				}
				else if (see.equals("class [I"))
				{
					int[]out= (int[])iniobj[i];
					// Only the first of the five ints is shown.
					txt[i-7].setText(Integer.toString(out[0]));
				}
			}
			
			return ret;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}	
		showEndLabel.setText("执行失败");
		showEndTxt.setText("ret="+ret);
		return ret;
	}

	public static void main(String[] args)
	{
		HsmAPITest f =new HsmAPITest();
		f.setPreferredSize(new Dimension(800,600));
		f.pack();
		f.show(true);
		//关闭监听
		f.addWindowListener(
				new WindowAdapter(){
					public void windowClosing (WindowEvent e)
					{
						// Closing the window ends the JVM without calling the disconnect method.
						System.exit(0);
					}
				}
		);
	}
}
