"""Makes the content server stand-in's sample data (stubs/server/data) and the bundled book
in src/main/res/raw. Run from the project directory: python3 stubs/server/make_data.py
(the preview videos need ffmpeg: apt-get install ffmpeg)"""
import json, zlib, struct, hashlib, os, subprocess
os.chdir("stubs/server/data")
U = "bodlebook"
BASE = "{base}"
os.makedirs("files", exist_ok=True)
def png(w, h, rgb):
    raw = b"".join(b"\x00" + bytes(rgb) * w for _ in range(h))
    def chunk(t, d): return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")
def put(rel, data):
    p = os.path.join("files", U, rel)
    os.makedirs(os.path.dirname(p), exist_ok=True)
    open(p, "wb").write(data)
    return {"url": BASE + U + "/" + rel, "checksum": hashlib.md5(data).hexdigest(), "size": len(data)}
def npk(book):
    # a few KB of book data: a header line and repeated page lines
    body = ("NPK1 book %d\n" % book) + "".join("page %03d of book %d\n" % (i, book) for i in range(200))
    return body.encode()
colors = [(230,80,80),(80,160,230),(90,190,90),(240,180,40),(170,90,200),(40,190,190)]
cat = {}
def books(kind, ids):
    out = []
    for n, b in enumerate(ids):
        out.append({"book_id": b,
                    "book_img": put("%s/img/%d.png" % (kind, b), png(96, 96, colors[n % 6])),
                    "book_data": put("%s/data/%d.npk" % (kind, b), npk(b))})
    return out
# 31: a song of the 2014 share promotion (PromotionRegistry); 32: the Kakao invite gift
cat["song_list"] = books("song", [101, 102, 103, 104, 105, 31, 32])
cat["tale_list"] = books("tale", [201, 202, 203, 204, 205])
def item(kind, sid, name, price, desc, books, pkg=0, gift=0, mark=0, previews=0, feature="", discount=""):
    it = {"book_id": sid, "book_app_id": "%s_item_%d" % (kind, sid), "item_name": name,
          "book_price": price, "book_price_desc": desc, "book_img_root": "", "is_pkg_item": pkg,
          "item_mark": mark, "item_state": 1, "price_state": 0, "include_country": "", "exclude_country": "",
          "store_img": put("%s/store/%d.png" % (kind, sid), png(160, 120, colors[sid % 6])),
          "store_bought_img": put("%s/store/%db.png" % (kind, sid), png(160, 120, (200, 200, 200))),
          "giftdownload": gift, "cond_version": "1.0", "include_book_ids": books,
          "preview_elements": [put("%s/store/%dp%d.png" % (kind, sid, i), png(200, 150, colors[(sid + i) % 6])) for i in range(1, previews + 1)],
          "feature_text": feature, "discount_text": discount, "dialog_feature_text": "%d books" % len(books)}
    return it
def store(kind, o, gifts):
    return [item(kind, 1, "Bundled %s" % kind, "0", "Free", [o + 1]),
            item(kind, 2, "Free %s" % kind, "0", "Free", [o + 2], mark=2, previews=1),
            item(kind, 3, "%s 3" % kind.title(), "1.99", "$1.99", [o + 3], previews=2),
            item(kind, 4, "%s package" % kind.title(), "4.99", "<s>$5.97</s><br>$4.99", [o + 3, o + 4, o + 5], pkg=1, mark=3, previews=2, feature="Best", discount="16% off"),
            item(kind, 5, "Gift day %d" % gifts[0], "0", "Gift", [o + 5], gift=gifts[0]),
            item(kind, 6, ("Gift day %d" % gifts[1]) if gifts[1] else "Free " + kind, "0", "Gift" if gifts[1] else "Free", [o + 4], gift=gifts[1])]
# the cover pre-fetches one gift book per gift day over both lists, so the lists use other days
cat["store_list"] = store("song", 100, [1, 2])
cat["tale_store_list"] = store("tale", 200, [3, 0])
# song build only: the shared promotion song, the Kakao invite gift, and the zh package price
# promotion (StoreEventSubscriber.purchaseItem): package 10000 and its "before" price label 10004
cat["store_list"] += [item("song", 7, "Song 31", "0.99", "$0.99", [31]),
                      item("song", 8, "Kakao gift", "0", "Free", [32]),
                      item("song", 10000, "108 songs package", "9.99", "<s>$14.99</s><br>$9.99", [101, 102, 103, 104, 105], pkg=1),
                      item("song", 10004, "108 songs label", "14.99", "$14.99", [101, 102, 103, 104, 105], pkg=1)]
cat["store_list"][-1]["item_state"] = 2
def app(n, name, pkg, **kw):
    img = put("playground/app%d.png" % n, png(120, 120, colors[n % 6]))
    d = {"app_name": name, "package_name": pkg, "execute_url": pkg.replace(".", "-") + "://open",
         "store_url": "market://details?id=" + pkg, "image": img["url"], "image_checksum": img["checksum"],
         "size": img["size"], "state": 0, "type": "", "service_options": 0}
    d.update(kw); return d
def tab(n):
    t = put("playground/tab%d.png" % n, png(200, 60, colors[n % 6]))
    return {"tab_image": t["url"], "tab_image_checksum": t["checksum"], "size": t["size"]}
c1 = tab(1); c1["row_list"] = [{"app_list": [app(1, "Drawing", "com.example.drawing", is_new=True), app(2, "Puzzle", "com.example.puzzle")], "max_col": 3}]
c2 = tab(2); c2["row_list"] = [{"app_list": [app(3, "Piano", "com.example.piano", is_best=True)]}]
# the first banner has no image, so it gets no page
nopic = {"app_name": "No picture", "package_name": "com.example.nopic", "execute_url": "com-example-nopic://open"}
cat["playground"] = {"banner_list": [nopic, app(10, "Banner app", "com.example.banner"), app(11, "Coming soon", "com.example.soon", type="comingsoon")],
                     "category_list": [c1, c2]}
cat["translation_list"] = [{"book_id": b, "book_text": "Text of book %d" % b, "book_title": "Book %d" % b} for b in [101, 102, 103, 201, 202]]
# RecommendDialog places its buttons for a 960x540 banner
rimg = put("recommend/r4.png", png(960, 540, (250, 150, 50)))
rnot = put("recommend/r4n.png", png(64, 64, (250, 150, 50)))
cat["recommend"] = [{"recommend_type": "1", "storelist_item_id": "4", "image": rimg, "notify_message": "A package for you", "notify_image": rnot}]
icon = put("jump/aj1.png", png(80, 80, (60, 60, 200)))
cfg = {"ui_theme": "normal", "purchase_confirm": "true",
       "firstuser_firsttab_rate": "40,20,40", "paiduser_firsttab_rate": "60,10,30", "freeuser_firsttab_rate": "30,20,50",
       "freeuser_firsttab_store_duration_hours": "24",
       "prefer100_prefer_store_item_id": "4", "prefer100_discount_percent": "16%", "prefer100_include_store_item_ids": "3",
       "survey_url": BASE + "survey.html",
       "appjumpprefixes": "aj1", "aj1_icon_padding": "4,4,4,4",
       "aj1_installurl": "market://details?id=com.example.jump", "aj1_install_title": "Get the app",
       "aj1_install_message": "Open the store to install it?", "aj1_install_yes": "Yes", "aj1_install_no": "No",
       "aj1_executeurl": "com-example-jump://open", "aj1_execute_title": "Open the app",
       "aj1_execute_message": "Open the app now?", "aj1_execute_yes": "Yes", "aj1_execute_no": "No",
       "sharegiftprefixes": "sg1", "sg1_gift_store_item_id": "2", "sg1_gift_album_item_id": "102",
       "sg1_url": BASE + "share.html", "sg1_alertmsg": "Share with a friend to get a gift", "sg1_sendmsg": "Look at this app",
       "sg1_katalkmsg": "Look at this app", "sg1_aos_installurl": "market://details?id=kr.co.sysavan.bodlebookiap",
       "sg1_aos_executeurl": "sysavan-bodlebookiap://main", "sg1_ios_installurl": "", "sg1_ios_executeurl": "",
       "sg1_selectable_apps": "", "sg1_app_priority": "",
       "kakaogiftprefixes": "kg1", "kg1_gift_store_item_id": "8", "kg1_gift_album_item_id": "32",
       "kg1_url": BASE + "share.html", "kg1_alertmsg": "Invite a friend on KakaoTalk to get a gift",
       "kg1_katalkmsg": "Come and sing with me", "kg1_aos_installurl": "market://details?id=kr.co.sysavan.bodlebookiap",
       "kg1_aos_executeurl": "sysavan-bodlebookiap://main", "kg1_ios_installurl": "", "kg1_ios_executeurl": ""}
cat["config"] = [{"k": k, "v": v} for k, v in cfg.items()] + [{"k": "aj1_icon", "vt": "file", "v": json.dumps(icon)}]
pimg = put("popup/welcome.png", png(300, 200, (255, 220, 120)))
cat["popups"] = [{"id": "welcome", "type": "image", "image": pimg, "width": 300, "height": 200,
                  "link_url": BASE + "notice.html",
                  "link_button": {"x": 20, "y": 140, "width": 120, "height": 40},
                  "close_button": {"x": 160, "y": 140, "width": 120, "height": 40}}]
cat["version_info"] = {"version": 48, "message": "A new version is available.", "force_update": False}
cat["patch_info"] = {"key": "patch-47-1", "cache_version": 0}
# the stats client starts on the start after the sync that saved this profile (AppBootstrap)
cat["profile"] = {"user_id": "sample-user-1"}
# the package preview plays <book>.mp4 beside the data file of each book of a package
for kind, items in (("song", cat["store_list"]), ("tale", cat["tale_store_list"])):
    for b in sorted({b for it in items if it["is_pkg_item"] for b in it["include_book_ids"]}):
        subprocess.run(["ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=0x%02x%02x%02x:s=160x90:d=1:r=10" % colors[b % 6],
                        "-c:v", "libx264", "-pix_fmt", "yuv420p", "-fflags", "+bitexact", "-flags:v", "+bitexact",
                        "-map_metadata", "-1", "files/%s/%s/data/%d.mp4" % (U, kind, b)], check=True)
# the like counts of the package preview, by "<book id with _ for .>_<store item id>"
json.dump({"kr_co_sysavan_bodlebookiap_4": 1234, "kr_co_sysavan_bodlebookiap_10000": 10800}, open("counters.json", "w"), indent=1)
page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head><body><h1>%s</h1><p>%s</p></body></html>\n"
os.makedirs("files/notices", exist_ok=True)
open("files/notices/bodlebook.html", "w").write(page % ("Notices", "Notices for parents", "No new notices."))
open("files/survey.html", "w").write(page % ("Survey", "A short survey", "Thank you for your purchase. How do you like the app?"))
json.dump(cat, open("catalogue.json", "w"), indent=1)
json.dump({"WELCOME2": 2, "PACKAGE4": 4}, open("coupons.json", "w"), indent=1)
# bundled copy of the bundled item's book data (store item 1 includes book 101)
open("../../../src/main/res/raw/bundled_song_101.npk", "wb").write(npk(101))
