/**
 * Holds the game's fixed text as public static constants: the intro story with control help,
 * per-level dialogue, credits, the title, menu labels and an about screen. Nothing here changes at
 * run time. Other classes read the arrays and strings directly, and PhaseTimerTask takes the main
 * menu size from mainMenuItems.length.
 */
public class GameText {
    public static final String[] storyLines = {
            "几百年以前，吸血鬼氏族在与猎血族之间的残酷战争中被打败了，吸血鬼之王也被猎血族囚禁在了圣堡中，为了救出父亲，重新建立吸血鬼王朝，吸血鬼塞蕾娜来到猎血族的圣堡。猎血族首领妮迪丝为了阻止塞蕾娜的计划，在城堡中设置了重重防卫和关卡！一场血腥的战斗又开始了……\n操作说明：\n数字键2为向上跳跃或向上攀爬；数字键8为向下走；数字键4为向左移动；数字键6为向右移动；数字键3为斜向上跳跃；数字键5为攻击敌人。右功能键为暂停；左功能键为退回主菜单。"
    };
    /**
     * Sixteen rows of differing length, so readers must use each row's own length. Most rows open
     * with a level label, but four rows put a line before the label and the last row has no label.
     */
    public static final String[][] levelDialogues = { { "第1关", "如果父亲确实被囚禁在这里，防备一定很森严，我得小心行事……" },
            { "第2关", "有这么多猎血族守卫，难道父亲就被囚禁在这里？" },
            { "第3关", "我们终于见面了。", "你是谁?", "猎血族首领妮迪丝。", "你就是妮迪丝！", "对!我就是！我要履行猎血族的使命，彻底消灭血族，阻止吸血鬼王朝的复兴！" },
            { "这次算你走运!", "第4关", "继续前进吧，我一定可以救回父亲！复兴血族！" },
            { "第5关", "快破晓了！我要赶紧找到父亲的确切位置，否则我将会很危险！" },
            { "第6关", "看来你比我想象中的厉害。", "一想到能吸你的鲜血我就无比兴奋!充满力量！", "闭嘴!", "我已经吸了很多猎血族的血了，现在该轮到你了！", "休想!" },
            { "走着瞧!我决不会让你轻易得逞!", "第7关", "我想父亲肯定就在这儿了！" },
            { "第8关", "该死……天快亮了！居然浪费了我这么多时间！" },
            { "第9关", "你还真够厉害的,可以活着到达这里。", "哈哈！很抱歉让你失望了。快乖乖把我父亲放了，否则对你不客气了！", "我会象猎杀其他吸血鬼一样干掉你!" },
            { "我不会放过你的!", "第10关", "伟大的吸血鬼之王，我的父亲，我来了，您马上就可以带着您的棺材离开这里，重建血族王朝了！" },
            { "第11关", "我已经依稀可以感觉到父亲的气息了…我马上就可以见到我亲爱的父亲了！" },
            { "第12关", "呀啊!你这个恶魔，以为我不知道你来这里的目的吗？没错，吸血鬼之王是被囚禁在这里，但是你是决不可能把他救回去的！",
                    "你已经做了3 次我的手下败将，还敢在这里大言不惭！", "血族终将被毁灭!" },
            { "我们还会再见面的，我决不会放过任何一个吸血族的!", "第13关", "我马上就要成功了！我们会有更多新的血族后裔，吸血鬼氏族会再次昌盛！" },
            { "第14关", "哼！竟然用木桩钉住我父亲的心脏，你们会受到惩罚的!" },
            { "第15关", "祝贺你最终还是找到了，虽然我并不愿意看到这样的结果。", "哈哈！但愿你这次可以战胜我!", "当然，我会的！", "我可不想你死，我会给你一个吸血族的初次拥抱，让你体味一下极度幸福的滋味！你将成为吸血族的后裔，哈哈！", "停止你的妄想吧!" },
            { "哦……不……", "你将是我带给父亲的最好礼物！", "...", "我回来了!!!" } };
    public static final String credits = "Diseño: Ana Ejemplo, Luis Muestra~~Código: Luis Muestra.~~Arte: Ana Ejemplo, Pedro Prueba.~~Productor: Juan Demo.~~Producido por Acme Estudios.~Software copyright 2003 Acme Corp.";
    public static final String gameTitle = "吸血鬼!";
    /** Both menus hold four entries. */
    public static final String[] mainMenuItems = { "开始", "帮助", "关于", "退出" };
    public static final String[] pauseMenuItems = { "继续", "帮助", "关于", "退出" };
    /**
     * Lines are separated by newline characters.
     */
    public static final String aboutText = "SAMPLE 示范网络公司\n明日在线 今日再现\nwww.sample.example\n客服电话：000-00000000\nsupport@sample.example\n内容提供：\n示例工作室";
}
