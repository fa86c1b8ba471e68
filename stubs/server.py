#!/usr/bin/env python3
"""Stand-in for the eDossier server and its downloads host, for runs and tests on this machine.

A small HTTP server (Python standard library only) that answers the calls the app makes
(../shared/API.md) from the seeded data in data.json beside it, kept in memory and changed by what
the app does. The OCR engine, the virus scanner, the page renderer and mail delivery are not
rebuilt: uploads keep their text when they are plain text, previews are a plain drawn page, scans
are clean, and verification codes are written to the outbox file.

    python3 stubs/server.py [--port 0] [--outbox FILE] [--apk FILE --version-code N [--package NAME]]

It prints "listening on http://127.0.0.1:PORT" once it is ready.
"""
import argparse
import copy
import hashlib
import json
import re
import secrets
import struct
import sys
import threading
import zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = __file__.rsplit("/", 1)[0] if "/" in __file__ else "."
COOKIE = "edossier_session"
LOCK = threading.Lock()


class Refused(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


# ---------- files the stand-in makes ----------

def pdf(pages):
    """A minimal PDF: each page is ("text", [lines]) or ("jpeg", bytes)."""
    objects, kids = [], []

    def add(body):
        objects.append(body)
        return len(objects)

    pages_ref = add(None)
    font = add(b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
    for kind, value in pages:
        if kind == "jpeg":
            width, height = jpeg_size(value)
            image = add(b"<< /Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace /DeviceRGB /BitsPerComponent 8"
                        b" /Filter /DCTDecode /Length %d >>\nstream\n" % (width, height, len(value)) + value + b"\nendstream")
            scale = min(595 / width, 842 / height)
            drawn = b"q %.2f 0 0 %.2f 0 0 cm /Im1 Do Q" % (width * scale, height * scale)
            resources = b"<< /XObject << /Im1 %d 0 R >> >>" % image
        else:
            text = "".join("(%s) Tj T* " % line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") for line in value)
            drawn = b"BT /F1 12 Tf 16 TL 56 780 Td " + text.encode("latin-1", "replace") + b"ET"
            resources = b"<< /Font << /F1 %d 0 R >> >>" % font
        content = add(b"<< /Length %d >>\nstream\n" % len(drawn) + drawn + b"\nendstream")
        kids.append(add(b"<< /Type /Page /Parent %d 0 R /MediaBox [0 0 595 842] /Resources %s /Contents %d 0 R >>" % (pages_ref, resources, content)))
    objects[pages_ref - 1] = b"<< /Type /Pages /Kids [%s] /Count %d >>" % (b" ".join(b"%d 0 R" % k for k in kids), len(kids))
    catalog = add(b"<< /Type /Catalog /Pages %d 0 R >>" % pages_ref)
    out, offsets = bytearray(b"%PDF-1.4\n"), []
    for number, body in enumerate(objects, 1):
        offsets.append(len(out))
        out += b"%d 0 obj\n" % number + body + b"\nendobj\n"
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1) + b"".join(b"%010d 00000 n \n" % o for o in offsets)
    out += b"trailer\n<< /Size %d /Root %d 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, catalog, xref)
    return bytes(out)


def jpeg_size(data):
    if data[:2] != b"\xff\xd8":
        raise Refused(400, "Each scanned page must be a JPEG image.")
    index = 2
    while index + 9 < len(data):
        marker, length = data[index + 1], struct.unpack(">H", data[index + 2:index + 4])[0]
        if marker in (0xC0, 0xC1, 0xC2):
            height, width = struct.unpack(">HH", data[index + 5:index + 9])
            return width, height
        index += 2 + length
    raise Refused(400, "A scanned page could not be read.")


def png_page(lines):
    """The first-page preview: a white page with one grey bar per line of text (no renderer here)."""
    width, height = 210, 297
    rows = []
    for y in range(height):
        line = (y - 20) // 12
        inked = 20 <= y and (y - 20) % 12 < 6 and line < len(lines)
        length = 20 + min(170, len(lines[line]) * 3) if inked else 0
        rows.append(b"\0" + b"".join(b"\x80\x8a\x99" if inked and 20 <= x < length else b"\xff\xff\xff" for x in range(width)))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows))) + chunk(b"IEND", b""))


def wrap(text, width=80):
    lines, line = [], ""
    for word in text.split():
        if line and len(line) + len(word) >= width:
            lines.append(line)
            line = ""
        line = (line + " " + word).strip()
    return lines + ([line] if line else [])


def multipart(body, content_type):
    """Parses multipart/form-data into (fields, files): files are (name, filename, type, bytes) in order."""
    match = re.search(r'boundary="?([^";]+)"?', content_type or "")
    if not match:
        raise Refused(400, "Send the upload as multipart/form-data.")
    fields, files = {}, []
    for part in body.split(b"--" + match.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part.partition(b"\r\n\r\n")
        headers = head.decode("utf-8", "replace")
        name = re.search(r'name="([^"]*)"', headers)
        filename = re.search(r'filename="([^"]*)"', headers)
        kind = re.search(r"Content-Type:\s*(\S+)", headers, re.I)
        data = data[:-2] if data.endswith(b"\r\n") else data
        if filename:
            files.append((name.group(1), filename.group(1), kind.group(1) if kind else "application/octet-stream", data))
        elif name:
            fields[name.group(1)] = data.decode("utf-8", "replace")
    return fields, files


# ---------- the workspace ----------

class Store:
    def __init__(self, data, outbox, release):
        self.data = copy.deepcopy(data)
        self.outbox, self.release = outbox, release
        self.sessions, self.challenges, self.links = {}, {}, {}
        self.files = {}
        self.serial = 1000
        for document in self.data["documents"]:
            document.setdefault("processing_state", "ready")
            document.setdefault("scan_status", "clean")
            self.files[document["id"]] = pdf([("text", [document["title"], ""] + wrap(document["text"]))])

    def next_id(self):
        self.serial += 1
        return self.serial

    def user(self, user_id):
        return next((u for u in self.data["users"] if u["id"] == user_id), None)

    def by_role(self, company, role, document, *excluded):
        return next((u for u in self.data["users"] if u.get("company") == company and u["role"] == role and u["id"] not in excluded
                     and self.visible(u, document)), None)

    # sign-in
    def login(self, body):
        email, password = str(body.get("email", "")).strip().lower(), str(body.get("password", ""))
        user = next((u for u in self.data["users"] if u["email"] == email), None)
        if not user or user["password"] != password:
            raise Refused(401, "The email or password is not correct.")
        if user.get("mfa"):
            challenge_id = body.get("challenge_id")
            if not challenge_id:
                challenge_id, code = secrets.token_hex(8), "%06d" % secrets.randbelow(1000000)
                self.challenges[challenge_id] = {"user": user["id"], "code": code, "tries": 0}
                with open(self.outbox, "a") as out:
                    out.write("%s to %s: your eDossier verification code is %s\n" % (now(), user["email"], code))
                return {"mfa_required": True, "challenge_id": challenge_id}, None
            challenge = self.challenges.get(challenge_id)
            if not challenge or challenge["user"] != user["id"] or challenge["tries"] >= 5:
                raise Refused(401, "The verification step has expired. Start again.")
            if str(body.get("mfa_code", "")).strip() != challenge["code"]:
                challenge["tries"] += 1
                raise Refused(401, "The verification code is not correct.")
            del self.challenges[challenge_id]
        token = secrets.token_hex(16)
        self.sessions[token] = user["id"]
        return {"authenticated": True}, token

    def session(self, user):
        if not user:
            return {"authenticated": False}
        out = {"authenticated": True, "user_id": user["id"], "email": user["email"], "role": user["role"]}
        if user.get("applicant_only"):
            orgs = self.data["organisations"]
            out.update(applicant_only=True, company="", modules={"certificates": True},
                       workspaces=[{"id": org, "name": orgs[org]["name"]} for org in user["workspaces"]])
        else:
            company = self.data["companies"][user["company"]]
            out.update(applicant_only=False, company=company["name"], modules=company["modules"], workspaces=[])
        return out

    # documents
    def folders(self, user):
        mine = [f for f in self.data["folders"] if f["company"] == user.get("company")]
        return mine if user["role"] == "admin" else [f for f in mine if f["id"] in user.get("folders", {})]

    def can_upload(self, user, folder_id):
        if user["role"] == "admin":
            return folder_id == "" or any(f["id"] == folder_id for f in self.folders(user))
        return bool(user.get("folders", {}).get(folder_id, {}).get("upload"))

    def visible(self, user, document):
        if user.get("applicant_only"):
            return False
        if document["owner"] == user["id"]:
            return True
        folder = next((f for f in self.data["folders"] if f["id"] == document["folder"]), None)
        company = folder["company"] if folder else self.user(document["owner"]).get("company")
        if company != user.get("company") or (document["state"] == "draft" and user["role"] != "admin"):
            return False
        return user["role"] == "admin" or document["folder"] in user.get("folders", {})

    def documents(self, user):
        return [d for d in self.data["documents"] if self.visible(user, d)]

    def document(self, user, document_id):
        document = next((d for d in self.data["documents"] if d["id"] == document_id), None)
        if not document or not self.visible(user, document):
            raise Refused(404, "This document does not exist or you have no access to it.")
        return document

    def summary(self, document):
        keys = ("id", "title", "reference", "filename", "state", "version", "created_at", "processing_state", "scan_status")
        out = {key: document.get(key) for key in keys}
        out.update(owner_id=document["owner"], folder_id=document["folder"], creator=self.user(document["owner"])["name"])
        return out

    def state(self, user):
        folders = self.folders(user)
        capabilities = {f["id"]: {"upload": self.can_upload(user, f["id"])} for f in folders}
        waiting = [d for d in self.documents(user) if d["state"] == "in_review"] if user["role"] in ("admin", "reviewer", "approver") else []
        return {"documents": [self.summary(d) for d in self.documents(user)],
                "folders": [{"id": f["id"], "name": f["name"]} for f in folders],
                "folder_capabilities": capabilities,
                "approvals": [{"title": d["title"], "document_id": d["id"]} for d in waiting],
                "notifications": [self.notice(n) for n in sorted(self.data["notifications"], key=lambda n: -n["id"]) if n["user"] == user["id"]]}

    @staticmethod
    def notice(note):
        return {"id": note["id"], "event": note["event"], "document_id": note["document"], "created_at": note["created_at"], "read_at": note["read_at"]}

    def notify(self, user_id, event, document_id):
        self.data["notifications"].append({"id": max([n["id"] for n in self.data["notifications"]] + [0]) + 1, "user": user_id,
                                           "event": event, "document": document_id, "created_at": now(), "read_at": None})

    def search(self, user, query):
        def value(name, default=""):
            return query.get(name, [default])[0]
        terms, field, status, folder = value("q").strip().lower(), value("field", "all"), value("status"), value("folder_id")
        size, page = max(1, min(100, int(value("size", "25") or 25))), max(1, int(value("page", "1") or 1))
        fields = {"name": ("title", "filename"), "reference": ("reference",), "creator": ("creator",), "type": ("filename",)}
        found = []
        for document in self.documents(user):
            if (status and document["state"] != status) or (folder and document["folder"] != folder):
                continue
            record = dict(self.summary(document), text=document["text"])
            searched = fields.get(field, ("title", "reference", "creator", "filename", "text"))
            score = sum(str(record[key]).lower().count(terms) * (3 if key == "title" else 1) for key in searched) if terms else 1
            if field == "type" and terms:
                score = 1 if record["filename"].lower().rsplit(".", 1)[-1] == terms.lstrip(".") else 0
            if score:
                found.append((score, document))
        order = value("sort", "relevance")
        found.sort(key=lambda item: item[1]["created_at"], reverse=order != "oldest")
        if order == "relevance":
            found.sort(key=lambda item: -item[0])
        results = []
        for _, document in found[(page - 1) * size:page * size]:
            text, at = document["text"], document["text"].lower().find(terms) if terms else -1
            start = max(0, at - 60) if at >= 0 else 0
            snippet = ("…" if start else "") + text[start:start + 160] + ("…" if len(text) > start + 160 else "")
            results.append(dict(self.summary(document), snippet=snippet))
        return {"total": len(found), "documents": results}

    def detail(self, user, document_id):
        document = self.document(user, document_id)
        record = self.summary(document)
        may_download = user["role"] == "admin" or document["owner"] == user["id"] or document["state"] == "published" or user["role"] in ("reviewer", "approver")
        return {"record": record, "permissions": {"download": may_download}, "text": document["text"]}

    def add_document(self, user, title, folder_id, filename, data, text, processing):
        if not self.can_upload(user, folder_id):
            raise Refused(403, "You cannot upload to this folder.")
        document = {"id": "doc-%d" % self.next_id(), "title": title or filename.rsplit(".", 1)[0], "reference": "", "filename": filename,
                    "folder": folder_id, "owner": user["id"], "state": "draft", "version": 1, "created_at": now(), "text": text,
                    "processing_state": processing, "scan_status": "clean", "restricted": True}
        self.data["documents"].append(document)
        self.files[document["id"]] = data
        return self.summary(document)

    def submit(self, user, body):
        document = self.document(user, body.get("id"))
        if document["owner"] != user["id"] or user["role"] not in ("admin", "reviewer", "contributor"):
            raise Refused(403, "Only the owner can submit this document.")
        if document["state"] not in ("draft", "returned"):
            raise Refused(409, "Only drafts and returned documents can be submitted.")
        company = user["company"]
        submitted = dict(document, state="in_review")
        reviewer = self.by_role(company, "reviewer", submitted, user["id"]) or self.by_role(company, "admin", submitted, user["id"])
        if not reviewer:
            raise Refused(409, "No reviewer is available for this document.")
        document.update(state="in_review", stage="review")
        self.data["workflow_tasks"].append({"id": "task-%d" % self.next_id(), "user": reviewer["id"], "document": document["id"], "open": True})
        self.notify(reviewer["id"], "submitted", document["id"])
        self.notify(reviewer["id"], "workflow_assigned", document["id"])
        return {"document": self.summary(document)}

    def workflow_decide(self, user, body):
        task = next((t for t in self.data["workflow_tasks"] if t["id"] == body.get("task_id") and t["open"] and t["user"] == user["id"]), None)
        if not task or task["document"] != body.get("id"):
            raise Refused(404, "This review task is no longer assigned to you.")
        return self.settle(task, self.document(user, task["document"]), body, self.to_approval)

    def to_approval(self, document):
        company = self.user(document["owner"])["company"]
        approver = self.by_role(company, "approver", document, document["owner"]) or self.by_role(company, "admin", document, document["owner"])
        document["stage"] = "approval"
        self.data["approvals"].append({"approval_id": "approval-%d" % self.next_id(), "user": approver["id"], "document": document["id"],
                                       "version": document["version"], "open": True})
        self.notify(approver["id"], "approval_required", document["id"])

    def decide(self, user, body):
        approval = next((a for a in self.data["approvals"] if a["approval_id"] == body.get("approval_id") and a["open"] and a["user"] == user["id"]), None)
        if not approval or approval["document"] != body.get("id"):
            raise Refused(404, "This approval is no longer assigned to you.")
        document = self.document(user, approval["document"])
        if body.get("version") != document["version"]:
            raise Refused(409, "The document changed since this approval was requested.")
        return self.settle(approval, document, body, self.publish)

    def publish(self, document):
        document.update(state="published", stage=None)
        self.notify(document["owner"], "published", document["id"])

    def settle(self, item, document, body, approve):
        """Carries out a valid decision on a task or approval, and only then takes it off the list."""
        if body.get("decision") == "return":
            self.returned(document, body)
        elif body.get("decision") == "approve":
            approve(document)
        else:
            raise Refused(400, "Choose approve or return.")
        item["open"] = False
        return {"document": self.summary(document)}

    def returned(self, document, body):
        remarks = str(body.get("remarks", "")).strip()
        if len(remarks) < 5:
            raise Refused(400, "Enter a return reason.")
        document.update(state="returned", stage=None, remarks=remarks)
        self.notify(document["owner"], "returned", document["id"])

    def tasks(self, user, approvals):
        if approvals:
            rows = [a for a in self.data["approvals"] if a["open"] and a["user"] == user["id"]]
            return {"tasks": [{"approval_id": a["approval_id"], "document_id": a["document"], "document_version": a["version"],
                               "title": self.document(user, a["document"])["title"]} for a in rows]}
        rows = [t for t in self.data["workflow_tasks"] if t["open"] and t["user"] == user["id"]]
        return {"tasks": [{"id": t["id"], "document_id": t["document"], "title": self.document(user, t["document"])["title"]} for t in rows]}

    def assistant(self, user, body):
        question = str(body.get("question", "")).strip()
        if not 3 <= len(question) <= 600:
            raise Refused(400, "Ask a question of 3 to 600 characters.")
        words = {w for w in re.findall(r"[a-z0-9]+", question.lower()) if len(w) > 3 and w not in ("what", "which", "when", "where", "does", "with", "that", "this", "from", "have", "about")}
        ranked = []
        for document in self.documents(user):
            sentences = re.split(r"(?<=\.)\s+", document["text"])
            scored = [(sum(w in s.lower() for w in words), s) for s in sentences]
            best = max(scored, key=lambda item: item[0])
            title_hits = sum(w in document["title"].lower() for w in words)
            if best[0] + title_hits:
                ranked.append((best[0] + title_hits, best[1], document))
        ranked.sort(key=lambda item: -item[0])
        if not ranked:
            return {"answer": "None of the documents you can access mention that.", "references": []}
        answer = " ".join("%s (%s)" % (sentence, document["title"]) for _, sentence, document in ranked[:2])
        return {"answer": answer, "references": [{"id": d["id"], "title": d["title"]} for _, _, d in ranked[:3]]}

    def share_list(self, user, document_id):
        document = self.document(user, document_id)
        return {"can_share": document["state"] == "published" and (user["role"] == "admin" or document["owner"] == user["id"])}

    def share_link(self, user, body, base):
        if not self.share_list(user, body.get("id"))["can_share"]:
            raise Refused(403, "You cannot share this document.")
        expires = str(body.get("expires_at", ""))
        if not re.fullmatch(r"\d{4}-\d\d-\d\dT\d\d:\d\d:\d\dZ", expires) or expires <= now():
            raise Refused(400, "Choose an expiry time in the future.")
        token = secrets.token_urlsafe(16)
        self.links[token] = (body["id"], expires)
        return {"link": base + "/share/" + token, "expires_at": expires}

    # certificates
    def org_of(self, user, org):
        if org is None:
            if user.get("applicant_only") or user["company"] not in self.data["organisations"]:
                raise Refused(403, "Certificates are not enabled for your workspace.")
            return user["company"]
        if org not in user.get("workspaces", []):
            raise Refused(403, "You have no access to this organisation.")
        return org

    def application(self, user, org, application_id):
        row = next((a for a in self.data["applications"] if a["id"] == application_id and a["org"] == org), None)
        if not row or (user.get("applicant_only") and row["applicant_id"] != user["id"]):
            raise Refused(404, "This request does not exist.")
        return row

    @staticmethod
    def public(row):
        out = {key: row.get(key) for key in ("id", "certificate_type", "template_name", "subject_name", "category", "purpose", "reference",
                                              "statement", "status", "request_code", "decision_note", "issuer_id", "applicant_id", "reviewer_id")}
        out["has_draft"] = bool(row.get("has_draft"))
        return out

    def certificate_list(self, user, org, scope):
        rows = [a for a in self.data["applications"] if a["org"] == org]
        if user.get("applicant_only") or scope != "queue":
            rows = [a for a in rows if a["applicant_id"] == user["id"]]
        else:
            waiting = {"admin": ("submitted", "draft", "returned", "in_review", "reviewed", "approved"), "reviewer": ("in_review",), "approver": ("reviewed",)}
            rows = [a for a in rows if a["status"] in waiting.get(user["role"], ())]
        return {"applications": [self.public(a) for a in rows], "templates": self.data["organisations"][org]["templates"]}

    def request_certificate(self, user, org, body, typed):
        values = {key: str(body.get(key, "")).strip() for key in ("category", "subject_name", "purpose", "reference", "statement")}
        if not (values["category"] and values["subject_name"] and values["purpose"]):
            raise Refused(400, "Complete category, subject and purpose.")
        if typed:
            kind, template = str(body.get("certificate_type", "")).strip(), None
            if not kind:
                raise Refused(400, "Enter the certificate type.")
        else:
            template = self.template(org, body.get("template_id"))
            kind = template["name"]
        number = self.next_id()
        row = dict(values, id="cert-%d" % number, org=org, certificate_type=kind, template_id=template and template["id"],
                   template_name=template and template["name"], status="submitted", request_code="CRT-%s-%05d" % (now()[:4], number),
                   applicant_id=user["id"], decision_note="")
        self.data["applications"].append(row)
        return {"application": self.public(row)}

    def template(self, org, template_id):
        template = next((t for t in self.data["organisations"][org]["templates"] if t["id"] == template_id), None)
        if not template:
            raise Refused(400, "Choose an active certificate template.")
        return template

    def certificate_step(self, user, org, action, body):
        row = self.application(user, org, body.get("id"))
        role, me, status = user["role"], user["id"], row["status"]
        note, decision = str(body.get("note", "")).strip(), body.get("decision")
        if action == "prepare" and role == "admin" and status in ("submitted", "draft", "returned"):
            template = self.template(org, body.get("template_id"))
            row.update(status="draft", has_draft=True, issuer_id=me, template_id=template["id"], template_name=template["name"])
        elif action == "submit-review" and role == "admin" and status == "draft" and row.get("issuer_id") == me and row.get("has_draft"):
            row.update(status="in_review")
        elif action == "review" and role in ("reviewer", "admin") and status == "in_review" and me not in (row.get("issuer_id"), row["applicant_id"]):
            self.decision(row, decision, note, "accept", status="reviewed", reviewer_id=me)
        elif action == "approve" and role in ("approver", "admin") and status == "reviewed" and me not in (row.get("issuer_id"), row["applicant_id"], row.get("reviewer_id")):
            self.decision(row, decision, note, "approve", status="approved", approver_id=me)
        elif action == "issue" and role == "admin" and status == "approved":
            row.update(status="issued", issued_at=now())
        else:
            raise Refused(403, "You cannot take this step on the request in its current status.")
        return {"application": self.public(row)}

    @staticmethod
    def decision(row, decision, note, accept, **accepted):
        if decision == accept:
            row.update(accepted)
        elif decision == "return":
            if len(note) < 5:
                raise Refused(400, "Write a reason of at least five characters.")
            row.update(status="returned", decision_note=note, has_draft=False)
        else:
            raise Refused(400, "Choose %s or return." % accept)

    def certificate_pdf(self, user, org, application_id):
        row = self.application(user, org, application_id)
        if not user.get("applicant_only") and row["applicant_id"] != user["id"] and user["role"] not in ("admin", "reviewer", "approver"):
            raise Refused(403, "You cannot download this certificate.")
        if row["status"] != "issued":
            raise Refused(409, "The certificate has not been issued yet.")
        organisation = self.data["organisations"][org]["name"]
        lines = [organisation, "", row.get("template_name") or row["certificate_type"], "", "This certifies that " + row["subject_name"], "Purpose: " + row["purpose"],
                 "Request code: " + row["request_code"], "Issued: " + row["issued_at"][:10]]
        return pdf([("text", lines + ([""] + wrap(row["statement"]) if row["statement"] else []))])


# ---------- HTTP ----------

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store = None

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.command, self.path))

    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")

    def reply(self, status, body, kind="application/json", headers=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        elif isinstance(body, str):
            body = body.encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def current_user(self):
        for part in self.headers.get("Cookie", "").split(";"):
            name, _, value = part.strip().partition("=")
            if name == COOKIE and value in self.store.sessions:
                return self.store.user(self.store.sessions[value])
        return None

    def handle_call(self, method):
        url = urlsplit(self.path)
        query = parse_qs(url.query, keep_blank_values=True)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)) if method == "POST" else b""
        try:
            with LOCK:
                self.route(method, url.path, query, raw)
        except Refused as refused:
            self.reply(refused.status, {"error": str(refused)})
        except (ValueError, KeyError, TypeError) as error:
            self.reply(400, {"error": "The request could not be read: %s" % error})

    def route(self, method, path, query, raw):
        store, base = self.store, "http://%s" % self.headers.get("Host", "127.0.0.1")
        arg = lambda name: query.get(name, [""])[0]
        body = json.loads(raw) if raw and "json" in self.headers.get("Content-Type", "") else {}
        if path.startswith("/mobile"):
            return self.downloads(path)
        if path == "/login":
            return self.web_login(method, raw)
        if path.startswith("/share/") and path[7:] in store.links:
            document_id, expires = store.links[path[7:]]
            if expires <= now():
                raise Refused(410, "This link has expired.")
            return self.reply(200, store.files[document_id], "application/octet-stream")
        if path == "/api/login" and method == "POST":
            answer, token = store.login(body)
            return self.reply(200, answer, headers=[("Set-Cookie", "%s=%s; Path=/; HttpOnly" % (COOKIE, token))] if token else [])
        user = self.current_user()
        if path == "/api/session":
            return self.reply(200, store.session(user))
        if not user:
            raise Refused(401, "Your session has ended. Sign in again.")
        if path == "/api/logout":
            for token in [t for t, u in store.sessions.items() if u == user["id"] and t in self.headers.get("Cookie", "")]:
                del store.sessions[token]
            return self.reply(200, {"ok": True}, headers=[("Set-Cookie", "%s=; Path=/; Max-Age=0" % COOKIE)])
        portal = re.fullmatch(r"/certificate-portal/([\w-]+)/api/([\w-]+)", path)
        if portal:
            return self.certificates(user, store.org_of(user, portal.group(1)), portal.group(2), method, query, body, typed=True)
        if path.startswith("/api/certificate-"):
            return self.certificates(user, store.org_of(user, None), path[len("/api/certificate-"):], method, query, body, typed=False)
        if user.get("applicant_only"):
            raise Refused(403, "Applicant accounts use the certificate portal.")
        if method == "GET":
            if path == "/api/state":
                return self.reply(200, store.state(user))
            if path == "/api/repository-list":
                return self.reply(200, store.search(user, query))
            if path == "/api/document":
                return self.reply(200, store.detail(user, arg("id")))
            if path == "/api/preview":
                document = store.document(user, arg("id"))
                if arg("version") != str(document["version"]) or document["processing_state"] != "ready":
                    raise Refused(404, "No preview for this version.")
                return self.reply(200, png_page([document["title"]] + wrap(document["text"], 50)), "image/png")
            if path == "/api/download":
                document = store.document(user, arg("id"))
                if not store.detail(user, document["id"])["permissions"]["download"]:
                    raise Refused(403, "You cannot download this document.")
                return self.reply(200, store.files[document["id"]], "application/octet-stream",
                                  [("Content-Disposition", 'attachment; filename="%s"' % document["filename"])])
            if path == "/api/share-list":
                return self.reply(200, store.share_list(user, arg("id")))
            if path in ("/api/workflow-tasks", "/api/approver-tasks"):
                return self.reply(200, store.tasks(user, path == "/api/approver-tasks"))
        elif path == "/api/upload":
            fields, files = multipart(raw, self.headers.get("Content-Type"))
            if not files:
                raise Refused(400, "Choose a file to upload.")
            _, filename, kind, data = files[0]
            plain = kind.startswith("text/") or filename.lower().endswith((".txt", ".csv"))
            text = data.decode("utf-8", "replace") if plain else ""
            return self.reply(200, store.add_document(user, fields.get("title", "").strip(), fields.get("folder_id", ""), filename, data,
                                                      text, "ready" if plain else "queued"))
        elif path == "/api/scan-upload":
            fields, files = multipart(raw, self.headers.get("Content-Type"))
            pages = [data for name, _, _, data in files if name == "page"]
            if not pages or len(pages) > 12:
                raise Refused(400, "Send 1 to 12 scanned pages.")
            title = fields.get("title", "").strip() or "Scanned document"
            if not store.can_upload(user, fields.get("folder_id", "")):
                raise Refused(403, "You cannot upload to this folder.")
            data = pdf([("jpeg", page) for page in pages])
            return self.reply(200, store.add_document(user, title, fields.get("folder_id", ""), re.sub(r"[^\w.-]+", "-", title) + ".pdf",
                                                      data, "", "queued"))
        else:
            actions = {"/api/submit": store.submit, "/api/workflow-decide": store.workflow_decide, "/api/decide": store.decide,
                       "/api/assistant": store.assistant}
            if path in actions:
                return self.reply(200, actions[path](user, body))
            if path == "/api/share-create-link":
                return self.reply(200, store.share_link(user, body, base))
            if path == "/api/read-notifications":
                for note in store.data["notifications"]:
                    if note["user"] == user["id"] and note["read_at"] is None:
                        note["read_at"] = now()
                return self.reply(200, {"ok": True})
        raise Refused(404, "Unknown address.")

    def certificates(self, user, org, action, method, query, body, typed):
        store = self.store
        if action in ("list", "my") and method == "GET":
            return self.reply(200, store.certificate_list(user, org, query.get("scope", ["mine"])[0]))
        if action == "download" and method == "GET":
            return self.reply(200, store.certificate_pdf(user, org, query.get("id", [""])[0]), "application/pdf")
        if method == "POST" and (action == "apply" and typed or action == "submit" and not typed):
            return self.reply(200, store.request_certificate(user, org, body, typed))
        if method == "POST" and not typed and action in ("prepare", "submit-review", "review", "approve", "issue"):
            return self.reply(200, store.certificate_step(user, org, action, body))
        raise Refused(404, "Unknown address.")

    def web_login(self, method, raw):
        """Stand-in for the web and Microsoft sign-in pages: a plain form that sets the session cookie."""
        message, challenge, headers = "", "", []
        if method == "POST":
            form = {key: values[0] for key, values in parse_qs(raw.decode()).items()}
            try:
                answer, token = self.store.login(form)
                if token:
                    headers = [("Set-Cookie", "%s=%s; Path=/; HttpOnly" % (COOKIE, token))]
                    return self.reply(200, "<html><body><p>Signed in. Return to the app.</p></body></html>", "text/html", headers)
                challenge, message = answer["challenge_id"], "Enter the code sent to your account."
            except Refused as refused:
                message, challenge = str(refused), form.get("challenge_id", "")
        code = '<input name="mfa_code" placeholder="Code"><input type="hidden" name="challenge_id" value="%s">' % challenge if challenge else ""
        page = ('<html><body><h1>Sign in to eDossier</h1><p>%s</p><form method="post" action="/login">'
                '<input name="email" placeholder="Email"><input name="password" type="password" placeholder="Password">%s'
                '<button>Sign in</button></form></body></html>') % (message, code)
        self.reply(200, page, "text/html")

    def downloads(self, path):
        release = self.store.release
        if path == "/mobile/release.json" and release:
            return self.reply(200, {"android": {"version_code": release["version"], "package": release["package"],
                                                "download_url": "/mobile/android/download", "sha256": release["sha256"]}})
        if path == "/mobile/android/download" and release:
            with open(release["file"], "rb") as package:
                return self.reply(200, package.read(), "application/vnd.android.package-archive")
        if path == "/mobile":
            return self.reply(200, '<html><body><h1>eDossier for Android</h1><a href="/mobile/android/download">Download</a></body></html>', "text/html")
        raise Refused(404, "No release is published.")


def main():
    parser = argparse.ArgumentParser(description="eDossier server stand-in")
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default=HERE + "/data.json")
    parser.add_argument("--outbox", default=HERE + "/outbox.log", help="where verification codes are delivered")
    parser.add_argument("--apk", help="the package file that the release feed offers")
    parser.add_argument("--version-code", type=int, default=1)
    parser.add_argument("--package", default="com.zalvetor.app")
    options = parser.parse_args()
    release = None
    if options.apk:
        with open(options.apk, "rb") as package:
            release = {"file": options.apk, "version": options.version_code, "package": options.package,
                       "sha256": hashlib.sha256(package.read()).hexdigest()}
    with open(options.data) as data:
        Handler.store = Store(json.load(data), options.outbox, release)
    server = ThreadingHTTPServer(("127.0.0.1", options.port), Handler)
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
