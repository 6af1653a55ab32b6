package cn.weltevo.kidlock;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int light_bars=0x7f040002;
  }

  public static final class color {
    private color() {}

    public static int accent=0x7f050019;

    public static int accent_soft=0x7f05001c;

    public static int bg=0x7f050023;

    public static int block_bg=0x7f050024;

    public static int bottom_nav_tint=0x7f050025;

    public static int card=0x7f050030;

    public static int jar_grape=0x7f050065;

    public static int jar_mint=0x7f050066;

    public static int jar_orange=0x7f050067;

    public static int jar_sky=0x7f050068;

    public static int line=0x7f050069;

    public static int ring_track=0x7f050302;

    public static int state_blue=0x7f050309;

    public static int state_green=0x7f05030a;

    public static int state_muted=0x7f05030b;

    public static int state_orange=0x7f05030c;

    public static int state_red=0x7f05030d;

    public static int text=0x7f050314;

    public static int text2=0x7f050315;
  }

  public static final class drawable {
    private drawable() {}

    public static int avatar_ring=0x7f070077;

    public static int block_bg_grad=0x7f07007a;

    public static int card_white=0x7f070083;

    public static int chip_bg=0x7f070084;

    public static int chip_blue=0x7f070085;

    public static int chip_mint=0x7f070086;

    public static int circle_soft=0x7f070087;

    public static int clock_happy=0x7f070088;

    public static int clock_sleepy=0x7f070089;

    public static int clock_worried=0x7f07008a;

    public static int dot=0x7f070090;

    public static int hero_bg_day=0x7f070091;

    public static int hero_bg_free=0x7f070092;

    public static int hero_bg_low=0x7f070093;

    public static int hero_bg_night=0x7f070094;

    public static int ic_book=0x7f070096;

    public static int ic_check=0x7f07009d;

    public static int ic_dot=0x7f0700a0;

    public static int ic_gear=0x7f0700a1;

    public static int ic_launcher_bg=0x7f0700a3;

    public static int ic_launcher_fg=0x7f0700a4;

    public static int ic_lock=0x7f0700a5;

    public static int ic_qr=0x7f0700ad;

    public static int ic_time=0x7f0700af;

    public static int logo_bg=0x7f0700b1;

    public static int logo_full=0x7f0700b2;

    public static int pill_white_soft=0x7f0700fb;

    public static int stat_bg=0x7f0700fc;
  }

  public static final class id {
    private id() {}

    public static int availValue=0x7f080051;

    public static int bar=0x7f080052;

    public static int bindDone=0x7f080057;

    public static int borrow=0x7f080059;

    public static int borrowAvail=0x7f08005a;

    public static int borrowCard=0x7f08005b;

    public static int borrowEmoji=0x7f08005c;

    public static int borrowNote=0x7f08005d;

    public static int borrowOptions=0x7f08005e;

    public static int borrowOwed=0x7f08005f;

    public static int borrowStatus=0x7f080060;

    public static int borrowSub=0x7f080061;

    public static int borrowTitle=0x7f080062;

    public static int bottomNav=0x7f080064;

    public static int btnAccessibility=0x7f080066;

    public static int btnAutostart=0x7f080067;

    public static int btnBack=0x7f080068;

    public static int btnBattery=0x7f080069;

    public static int btnBorrow=0x7f08006a;

    public static int btnCode=0x7f08006b;

    public static int btnExchange=0x7f08006c;

    public static int btnExit=0x7f08006d;

    public static int btnLink=0x7f08006e;

    public static int btnParent=0x7f08006f;

    public static int btnRepay=0x7f080070;

    public static int btnRequest=0x7f080071;

    public static int btnResume=0x7f080072;

    public static int btnScan=0x7f080073;

    public static int btnSetup=0x7f080074;

    public static int btnSync=0x7f080075;

    public static int btnUnbind=0x7f080076;

    public static int btnUpdate=0x7f080077;

    public static int btnWithdraw=0x7f080078;

    public static int btnWithdrawalCancel=0x7f080079;

    public static int btnWithdrawalConfirm=0x7f08007a;

    public static int carryNote=0x7f08007d;

    public static int checkAccessibility=0x7f080085;

    public static int checkAutostart=0x7f080086;

    public static int checkBattery=0x7f080087;

    public static int checkBind=0x7f080088;

    public static int chipDay=0x7f08008b;

    public static int chipRest=0x7f08008c;

    public static int content=0x7f080097;

    public static int dateLine=0x7f0800a1;

    public static int detail=0x7f0800ad;

    public static int emoji=0x7f0800c4;

    public static int exit=0x7f0800ca;

    public static int extend=0x7f0800ce;

    public static int eyeApps=0x7f0800cf;

    public static int eyeAppsTitle=0x7f0800d0;

    public static int eyeBar=0x7f0800d1;

    public static int eyeCard=0x7f0800d2;

    public static int eyeFrom=0x7f0800d3;

    public static int eyeHint=0x7f0800d4;

    public static int eyeRestBar=0x7f0800d5;

    public static int eyeRestPct=0x7f0800d6;

    public static int eyeRestText=0x7f0800d7;

    public static int eyeRoundBox=0x7f0800d8;

    public static int eyeTitle=0x7f0800d9;

    public static int eyeValue=0x7f0800da;

    public static int free=0x7f0800ea;

    public static int freeCard=0x7f0800eb;

    public static int freeGrid=0x7f0800ec;

    public static int freeNote=0x7f0800ed;

    public static int freeTitle=0x7f0800ee;

    public static int greeting=0x7f0800f5;

    public static int hero=0x7f0800f9;

    public static int heroBar=0x7f0800fa;

    public static int heroLabel=0x7f0800fb;

    public static int heroSub=0x7f0800fc;

    public static int heroValue=0x7f0800fd;

    public static int hint=0x7f080100;

    public static int home=0x7f080101;

    public static int icon=0x7f080104;

    public static int icons=0x7f080106;

    public static int jars=0x7f080111;

    public static int jarsTitle=0x7f080112;

    public static int left=0x7f080117;

    public static int loanRow=0x7f08011f;

    public static int mascot=0x7f080122;

    public static int mistakesWeb=0x7f08013d;

    public static int name=0x7f08015d;

    public static int nav_mistakes=0x7f08015e;

    public static int nav_time=0x7f08015f;

    public static int next=0x7f080168;

    public static int noRules=0x7f080169;

    public static int note=0x7f08016d;

    public static int owedValue=0x7f080183;

    public static int panel=0x7f080185;

    public static int parentHint=0x7f080188;

    public static int planCard=0x7f080192;

    public static int planSub=0x7f080193;

    public static int planTitle=0x7f080194;

    public static int promise=0x7f08019a;

    public static int reason=0x7f08019d;

    public static int requestCard=0x7f0801a0;

    public static int requestList=0x7f0801a1;

    public static int requestSub=0x7f0801a2;

    public static int rewardNote=0x7f0801a4;

    public static int ruleList=0x7f0801ab;

    public static int setupCard=0x7f0801c3;

    public static int setupMascot=0x7f0801c4;

    public static int setupText=0x7f0801c5;

    public static int setupTitle=0x7f0801c6;

    public static int stat1Label=0x7f0801e1;

    public static int stat2Label=0x7f0801e2;

    public static int stateDot=0x7f0801e3;

    public static int stateSub=0x7f0801e4;

    public static int stateTitle=0x7f0801e5;

    public static int tag=0x7f0801ed;

    public static int time=0x7f08020b;

    public static int timeColumn=0x7f08020c;

    public static int timePage=0x7f08020d;

    public static int title=0x7f08020e;

    public static int todayCard=0x7f080211;

    public static int todayProgress=0x7f080212;

    public static int todayTotal=0x7f080213;

    public static int todayType=0x7f080214;

    public static int unlock=0x7f080227;

    public static int updateBar=0x7f080229;

    public static int updateCard=0x7f08022a;

    public static int updateSub=0x7f08022b;

    public static int updateTitle=0x7f08022c;

    public static int usageEmpty=0x7f08022d;

    public static int usageList=0x7f08022e;

    public static int version=0x7f080230;

    public static int versionFooter=0x7f080231;

    public static int walletCard=0x7f080239;

    public static int walletRate=0x7f08023a;

    public static int walletValue=0x7f08023b;

    public static int wechatNote=0x7f08023c;

    public static int withdrawalRow=0x7f08023f;

    public static int withdrawalText=0x7f080240;
  }

  public static final class layout {
    private layout() {}

    public static int activity_block=0x7f0b001c;

    public static int activity_main=0x7f0b001d;

    public static int activity_parent=0x7f0b001e;

    public static int item_free_app=0x7f0b0031;

    public static int item_jar=0x7f0b0032;

    public static int item_promise=0x7f0b0033;

    public static int item_rule=0x7f0b0034;

    public static int item_usage=0x7f0b0035;

    public static int overlay_block=0x7f0b006f;

    public static int view_borrow=0x7f0b0074;
  }

  public static final class menu {
    private menu() {}

    public static int bottom_nav=0x7f0d0000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher=0x7f0e0000;

    public static int ic_launcher_fg=0x7f0e0001;
  }

  public static final class string {
    private string() {}

    public static int accessibility_desc=0x7f11001b;

    public static int accessibility_summary=0x7f11001c;

    public static int app_name=0x7f11001e;

    public static int block_next=0x7f110021;

    public static int block_title=0x7f110022;

    public static int slogan=0x7f1100b5;

    public static int update_to=0x7f1100b7;

    public static int version_line=0x7f1100b8;
  }

  public static final class style {
    private style() {}

    public static int Card=0x7f12011f;

    public static int H2=0x7f120123;

    public static int PillButton=0x7f120138;

    public static int Section=0x7f120158;

    public static int Sub=0x7f120197;

    public static int Theme_KidLock=0x7f12022c;

    public static int Theme_KidLock_Block=0x7f12022d;
  }

  public static final class xml {
    private xml() {}

    public static int accessibility_service=0x7f140000;

    public static int file_paths=0x7f140001;
  }
}
