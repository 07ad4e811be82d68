package com.sydalor.og.routing;

import com.sydalor.diag.log.LogHolder;
import com.sydalor.diag.log.LogSink;
import com.sydalor.og.manager.NodeInfo;
import com.sydalor.og.xmlrpc.CommandClient;
import com.sydalor.og.xmlrpc.command.impl.Alive;
import com.sydalor.og.xmlrpc.command.impl.AliveResult;
import com.sydalor.og.xmlrpc.command.impl.Confirm;
import com.sydalor.og.xmlrpc.command.impl.ConfirmResult;
import com.sydalor.og.xmlrpc.command.impl.Leave;
import com.sydalor.og.xmlrpc.command.impl.LeaveResult;
import com.sydalor.og.xmlrpc.command.impl.Register;
import com.sydalor.og.xmlrpc.command.impl.RegisterResult;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.xmlrpc.XmlRpcException;

/**
 * ツリーサーバとの間の通信を行うクラス
 * 
 */
public class TreeServer {

    /**
     * 自分のノードID
     */
    private String nodeId;

    /**
     * 自分のバージョン
     */
    private double weight;

    /**
     * Alias
     */
    private String alias;

    /**
     * ツリーサーバのクライアント
     */
    private CommandClient client;

    /**
     * ロガー
     */
    private static LogSink LOG = LogHolder.getLogger();

    /**
     * コンストラクタ
     * 
     * @param nodeId
     *            自分のノードID
     * @param weight
     *            自分のバージョン
     * @param treeAddr
     *            ツリーサーバのアドレス
     * @param treePort
     *            ツリーサーバのポート
     */
    public TreeServer(String nodeId, double weight, String treeAddr,
            int treePort, String rescueAddr, int ressuePort)
            throws IOException {
        // nodeId and weight are never reassigned, so every command this object sends carries the
        // same identity.
        this.nodeId = nodeId;
        this.weight = weight;
        this.client = new CommandClient("http://" + treeAddr + ":" + treePort
                + "/");
        LOG.info("TreeServer: " + "http://" + treeAddr + ":" + treePort + '/');
        // A null or whitespace-only rescue address leaves alias null, so callers need to test only
        // for null.
        if (rescueAddr == null || rescueAddr.trim().equals("")) {
            this.alias = null;
        } else {
            this.alias = rescueAddr;
        }
    }

    /**
     * Aliasのゲッタ
     * 
     * @return Alias
     */
    public String getAlias() {
        // Returns the constructor's rescue address or the last value passed to setAlias, possibly
        // null.
        return alias;
    }

    /**
     * Aliasのセッタ
     * 
     * @param alias
     *            Alias
     */
    public void setAlias(String alias) {
        // Any value is stored as is, including blank strings that the constructor would have
        // turned into null.
        this.alias = alias;
    }

    /**
     * Registerコマンドの送信およびレスポンスの受信に行う
     * 
     * @return Registerコマンドの実行結果
     * @throws IOException
     *             IOエラー発生時
     * @throws XmlRpcException
     *             XML-RPCによるFault発生時
     */
    public RegisterResult register(InetSocketAddress globalAddr,
            InetSocketAddress privateAddr, int bandWidth,
            byte connectModel, int cpu) throws IOException, XmlRpcException {
        // Only NodeInfo.PASS maps to "PASS"; every other connectModel value, including unknown
        // ones, is sent as "PORT0".
        final String CONNECT_MODEL_SCHEDULED_PING = "PORT0";
        final String CONNECT_MODEL_PASV_PING = "PASS";
        String conModel = CONNECT_MODEL_SCHEDULED_PING;

        // 接続モデルがPASVだったらPASSに変更
        if (connectModel == NodeInfo.PASS) {
            conModel = CONNECT_MODEL_PASV_PING;
        }

        // Registerコマンド作成 →属性設定
        Register command = new Register();
        // nodeId is sent as the user ID and weight as the version, as in every other command this
        // class sends.
        command.setUserID(nodeId);
        command.setVersion(weight);
        // The addresses, bandwidth and CPU value are set on the command exactly as given; only
        // connectModel is translated.
        command.setUserGlobalAddr(globalAddr);
        command.setUserPrivateAddr(privateAddr);
        command.setUserBandWidth(bandWidth);
        command.setUserConnectModel(conModel);
        command.setUserCpu(cpu);

        // コマンド送信、返信を受け取る(同期)
        RegisterResult result = (RegisterResult) client.send(command);
        return result;
    }

    /**
     * Confirmコマンド（最初）の送信・レスポンス受信を行う
     * 
     * @param channelId
     *            チャンネルID
     * @return Confirmコマンドの実行結果
     * @throws IOException
     *             IOエラー発生時
     * @throws XmlRpcException
     *             XML-RPCによるFault発生時
     */
    public ConfirmResult confirm(int channelId) throws IOException,
            XmlRpcException {
        /* Confirmコマンド作成 → 属性設定 */
        Confirm command = new Confirm();
        command.setChannelID(channelId);
        command.setUserID(nodeId);
        command.setVersion(weight);
        // ChildIDListを無しにする
        command.setChildIDList(null); // ←経路情報

        // コマンド送信、返信を受け取る(同期)
        ConfirmResult result = (ConfirmResult) client.send(command);
        return result;
    }

    /**
     * Confirmコマンド（経路情報追加）の送信・レスポンスを受信する
     * 
     * @param channelId
     *            チャンネルID
     * @return ConfirmResultコマンドの結果
     * @throws IOException
     *             IOエラー発生時
     * @throws XmlRpcException
     *             XML-RPCによるFault発生時
     */
    public ConfirmResult confirmWithTargets(int channelId, String[] targets)
            throws IOException, XmlRpcException {
        /* Confirmコマンド作成 → 属性設定 */
        Confirm command = new Confirm();
        // This sets the same fields as confirm, but passes targets unchanged as ChildIDList, so a
        // null targets array sends the same command as confirm.
        command.setChannelID(channelId);
        command.setUserID(nodeId);
        command.setVersion(weight);
        // 経路情報（ChildIDList）を与える
        command.setChildIDList(targets);

        // コマンド送信、返信を受け取る(同期)
        ConfirmResult result = (ConfirmResult) client.send(command);
        return result;
    }

    /**
     * Leaveコマンドを送信・レスポンス受信を行う ChildIDListには、自分のノードIDが設定される
     * 
     * @param channelId
     *            チャンネルID
     * @return leaveコマンドの戻り値
     * @throws IOException
     *             IOエラー発生時
     * @throws XmlRpcException
     *             XML-RPCによるFault発生時
     */
    public LeaveResult leave(int channelId) throws IOException,
            XmlRpcException {

        /* Leaveコマンド作成 → 属性設定 */

        Leave command = new Leave();
        command.setChannelID(channelId);
        command.setUserID(nodeId);
        String[] childIDlist = { (nodeId) };
        command.setChildIDList(childIDlist);
        command.setVersion(weight);

        // コマンド送信
        LeaveResult result = (LeaveResult) client.send(command);

        return result;

    }

    /**
     * Leaveコマンド（経路情報指定）を送信・レスポンス受信を行う
     * 
     * @param channelId
     *            チャンネルID
     * @param target
     *            引き継ぎ先の経路情報
     * @return leaveコマンドの戻り値
     * @throws IOException
     *             IOエラー発生時
     * @throws XmlRpcException
     *             XML-RPCによるFault発生時
     */
    public LeaveResult leaveWithTarget(int channelId, String target)
            throws IOException, XmlRpcException {
        /* Leaveコマンド作成 → 属性設定 */

        Leave command = new Leave();
        command.setChannelID(channelId);
        command.setUserID(nodeId);
        // Unlike leave, which puts nodeId in the single list slot, this puts target there; a null
        // target gives a one-element array holding null rather than a null list.
        String[] childIDlist = { target };
        command.setChildIDList(childIDlist);
        command.setVersion(weight);

        // コマンド送信
        LeaveResult result = (LeaveResult) client.send(command);

        return result;

    }

    /**
     * Aliveコマンド送信・レスポンスを受け取る
     * 
     * @param channelId
     *            チャンネルID
     * @return Aliveコマンドの実行結果
     * @throws IOException
     *             IOエラー発生時
     * @throws XmlRpcException
     *             XML-RPCによるFault発生時
     */
    public AliveResult alive(int channelId) throws IOException,
            XmlRpcException {
        // Aliveコマンド生成 → 属性設定
        Alive command = new Alive();
        // Alive sends no ChildIDList, only the channel ID, user ID and version.
        command.setChannelID(channelId);
        command.setUserID(nodeId);
        command.setVersion(weight);

        // コマンド送信 返信
        AliveResult result = (AliveResult) client.send(command);
        return result;
    }
}
